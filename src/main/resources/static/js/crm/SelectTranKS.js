// Page script of the complaint picker: the chosen complaint goes back to the calling page (the footer's 返回 link).
function backWith(values) {
    var back = document.querySelector('footer a');
    location.href = (back ? back.getAttribute('href') : '') + '?' + new URLSearchParams(values);
}

function importKS(tbNo) {
    backWith({fromTB: 'KS', tbNo: tbNo});
}

function shop_addTBNo(item) {
    backWith(item);
}
