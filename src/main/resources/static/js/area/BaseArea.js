// Page script of the address areas: a new province, city or district fills the list just below it, in place, with
// the areas under the choice, and leaves each list further down with 请选择 alone.
function page_main() {
    var names = ['Area1_', 'Area2_', 'Area3_', 'Area4_'];
    var selects = names.map(function (name) { return document.querySelector('select[name=' + name + ']'); });
    selects.slice(0, 3).forEach(function (select, i) {
        if (select)
            select.addEventListener('change', function () {
                var key = selects.slice(0, i + 1).map(function (upper) { return upper ? upper.value : ''; }).join('`');
                var dataIn = {head: {key_: key}};
                fetch('../services/SvrBaseArea.getBaseArea', {method: 'POST', body: JSON.stringify(dataIn)})
                    .then(function (response) { return response.json(); })
                    .then(function (dataOut) {
                        selects.slice(i + 1).forEach(function (lower, j) {
                            if (!lower)
                                return;
                            var rows = j === 0 ? dataOut.body : dataOut.body.slice(0, 1);
                            lower.innerHTML = '';
                            rows.forEach(function (row) { lower.add(new Option(row.name_, row.name_)); });
                        });
                    });
            });
    });
}
