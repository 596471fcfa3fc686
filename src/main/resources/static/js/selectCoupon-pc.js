// Page script of choosing a coupon for an order (FrmMyCoupon.selectCoupon) and the gifts of a gift coupon
// (FrmMyCoupon.selectFreePart).

// A gift coupon chosen on the card makes 确定 open its gift list instead of applying it at once.
function page_main() {
    document.querySelectorAll('input[name=code]').forEach(function (radio) {
        radio.addEventListener('change', function () {
            var gift = radio.closest('.coupon').querySelector('.isFree');
            var tbNo = document.getElementById('tbNo').value, cusCode = document.getElementById('cusCode').value;
            document.querySelector('section[role="footerButtons"] a').setAttribute('href', gift
                ? "javascript:showFreePart('" + radio.value + "','" + tbNo + "','" + cusCode + "')"
                : "javascript:submitForm('form2','modify')");
        });
    });
}
function showFreePart(code, tbNo, cusCode) {
    location.href = 'FrmMyCoupon.selectFreePart?tbNo=' + encodeURIComponent(tbNo) + '&cusCode=' + encodeURIComponent(cusCode)
        + '&couponCode=' + encodeURIComponent(code);
}
// Posts the ticked gifts ("partCode`num"); done, the order opens again.
function confirmFreePart() {
    var form = document.getElementById('form2'), data = new URLSearchParams();
    ['tbNo', 'cusCode', 'code'].forEach(function (name) { data.append(name, form.elements[name].value); });
    form.querySelectorAll('input[name=checkBoxName]:checked').forEach(function (box) { data.append('checkBoxName[]', box.value); });
    fetch('FrmMyCoupon.confirmFreePart', {method: 'POST', body: data})
        .then(function (response) { return response.json(); })
        .then(function (result) {
            if (result.result)
                location.href = 'TFrmTranDE.modify';
            else
                showMsg(result.message);
        });
}
// A gift's quantity typed in its row goes into the value of the row's box.
function onGridEdit() {
    document.querySelectorAll('input[name=checkBoxName]').forEach(function (box) {
        var num = box.closest('tr').querySelector('input[name=Num_]');
        if (num)
            box.value = box.value.split('`')[0] + '`' + num.value;
    });
}
function onGridEdit_phone(input) {
    var box = document.querySelector('input[name=checkBoxName][value^="' + input.dataset.num_ + '`"]');
    if (box)
        box.value = input.dataset.num_ + '`' + input.value;
}
