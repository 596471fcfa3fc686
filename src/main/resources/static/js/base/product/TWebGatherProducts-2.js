// Page script of the goods pickers: adds the ticked goods, with the quantity of the footer, to the collector of the document type.

var checkedParts = [];

// Keeps the order in which the goods are ticked, so they are added in that order.
function initCheckBoxSort() {
    document.querySelectorAll('input[name=chkPartCode]').forEach(function (box) {
        box.addEventListener('change', function () {
            checkedParts = checkedParts.filter(function (code) { return code !== box.value; });
            if (box.checked)
                checkedParts.push(box.value);
        });
    });
}

// Adds the ticked goods (as gifts when isFree) and shows the answer.
function postPartCode(isFree, isPhone, tb) {
    var codes = checkedParts.length ? checkedParts : Array.from(document.querySelectorAll('input[name=chkPartCode]:checked'))
        .map(function (box) { return box.value; });
    var qty = document.querySelector('footer input[type=text]');
    var dataIn = {head: {TB_: tb, IsFree_: isFree}, body: codes.map(function (code) {
        return {PartCode_: code, Num_: qty ? Number(qty.value) : 1};
    })};
    fetch('../services/TAppPartCatalog.appendShopping', {method: 'POST', body: JSON.stringify(dataIn)})
        .then(function (response) { return response.json(); })
        .then(function (dataOut) {
            document.getElementById('message').textContent = dataOut.state > 0 ? '已加入 ' + codes.length + ' 项商品' : dataOut.message;
        });
}
