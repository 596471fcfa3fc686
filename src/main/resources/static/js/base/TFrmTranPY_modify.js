// Page script of the price-change notice: only a draft (status 0) can be edited.
function page_main(status) {
    if (String(status) !== '0')
        document.querySelectorAll('#search input').forEach(function (input) {
            input.readOnly = true;
        });
}
