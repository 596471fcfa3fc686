// Page script of registering a member card: pasting a shop order's buyer fills name, phone and address.

// Hides the paste box until a shop is picked.
function indexHandle() {
    document.getElementById('info').parentNode.style.display = 'none';
}

// Shows the paste box of the shop (1 Tmall, 2 Taobao, 3 JD, 4 ICBC mall); pasted text "name, mobile, address" fills the form.
function showImportBox(shop) {
    var info = document.getElementById('info');
    info.parentNode.style.display = '';
    info.placeholder = ['', '天猫', '淘宝', '京东', '工商商城'][shop] + '：姓名，手机号码，收货地址';
    info.oninput = function () {
        var text = info.value.trim();
        var mobile = text.match(/1\d{10}/);
        if (!mobile)
            return;
        var parts = text.split(mobile[0]);
        document.getElementById('Name_').value = parts[0].replace(/[,，\s]+$/, '').replace(/^.*[:：]/, '');
        document.getElementById('Phone_').value = mobile[0];
        document.getElementById('Area5_').value = parts[1].replace(/^[,，\s]+/, '');
    };
}
