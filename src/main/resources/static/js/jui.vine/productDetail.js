// Page script of the product detail (TFrmProSearch.productDetail): the model's tabs and option buttons, the quantity box.
function initAccessories(showParts) { select('.children', showParts); }
function initPage() { initMarque('marque'); }
function diffClick(element) {
    var num = document.getElementById('num');
    num.value = Math.max(1, Number(num.value) - 1);
}
function addClick(element) {
    var num = document.getElementById('num');
    num.value = Number(num.value) + 1;
}
