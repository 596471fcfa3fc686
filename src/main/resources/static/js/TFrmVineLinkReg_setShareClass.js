// Script of the class authorisation page: each tick of a class saves it at once.
function page_main() {
    document.querySelectorAll('input[type=checkbox]').forEach(function (box) {
        box.addEventListener('click', function () {
            $.post('TFrmVineLinkReg.saveClassInfo', {class1: box.value, accredit: box.checked}, showMsg);
        });
    });
}
