// Page script of the address areas: a new province or city reloads the form so the lists below follow it.
function page_main() {
    ['Area1_', 'Area2_', 'Area3_'].forEach(function (name, i, names) {
        var select = document.querySelector('select[name=' + name + ']');
        if (select)
            select.addEventListener('change', function () {
                names.slice(i + 1).concat('Area4_').forEach(function (lower) {
                    var item = document.querySelector('select[name=' + lower + ']');
                    if (item)
                        item.value = '';
                });
                select.form.submit();
            });
    });
}
