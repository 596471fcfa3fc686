// Script of the brand authorisation page: each tick of a brand saves it at once.
function page_main() {
    document.querySelectorAll('input[type=checkbox]').forEach(function (box) {
        box.addEventListener('click', function () {
            $.post('TFrmCusInfo.saveBrandInfo', {brand: box.value, accredit: box.checked}, showMsg);
        });
    });
}
