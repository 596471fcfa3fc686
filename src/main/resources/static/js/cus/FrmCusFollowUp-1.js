// Script of the follow-up pages: the address dialog fills the address and its coordinates ("lng,lat").
function showQuickSiteFullNameDialog(fields) {
    var names = String(fields).split(',');
    pickValue('跟进地址', names[0]);
    if (names[1])
        pickValue('坐标 (经度,纬度)', names[1]);
}
