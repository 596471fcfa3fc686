// Page script of a link card's brand grants: ticking a brand grants it, clearing withdraws it.
function page_main() {
    document.querySelectorAll('input[type=checkbox]').forEach(function (box) {
        box.addEventListener('change', function () {
            var body = new URLSearchParams({brand: box.value, accredit: box.checked});
            fetch('TFrmVipCard.saveBrandInfo', {method: 'POST', body: body}).then(function (response) {
                return response.text();
            }).then(function (text) {
                document.getElementById('message').textContent = text;
            });
        });
    });
}
