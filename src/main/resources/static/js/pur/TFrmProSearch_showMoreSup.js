// Page script of the followed suppliers (TFrmProSearch.showMoreSup): a ticked box follows its supplier, a cleared one
// stops following; the answer shows in the message box.
function page_main() {
    document.querySelectorAll('input[type=checkbox]').forEach(function (box) {
        box.addEventListener('change', function () {
            fetch('TFrmProSearch.setFollow?corpNo=' + encodeURIComponent(box.value) + '&follow=' + box.checked)
                .then(function (response) { return response.text(); })
                .then(function (text) { showMsg(text.startsWith('{') ? JSON.parse(text).msg : text); });
        });
    });
}
