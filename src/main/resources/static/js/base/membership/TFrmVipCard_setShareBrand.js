// Page script of a link card's brand grants: ticking a brand grants it, clearing withdraws it.
function page_main() {
    document.querySelectorAll('input[type=checkbox]').forEach(function (box) {
        box.addEventListener('change', function () {
            $.post('TFrmVipCard.saveBrandInfo', {brand: box.value, accredit: box.checked}, showMsg);
        });
    });
}
