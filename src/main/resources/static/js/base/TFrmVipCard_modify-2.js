// Page script of registering, replacing and topping up a member card.

// Picks the discount type (0 points, 1 discount): ticks its radio and keeps it in the hidden disAcountType field.
function chkRadType(type) {
    ['RadType1', 'RadType2'].forEach(function (id, i) {
        var radio = document.getElementById(id);
        if (radio) {
            radio.checked = i == type;
            radio.onclick = function () { chkRadType(i); };
        }
    });
    var hidden = document.getElementById('disAcountType');
    if (hidden)
        hidden.value = type;
}

// Points of a top-up: amount × the card's points rate.
function setValues() {
    var amount = parseFloat(document.getElementById('Amount_').value) || 0;
    var rate = parseFloat(document.getElementById('IntegralRate_').value) || 0;
    document.getElementById('Values_').value = Math.floor(amount * rate);
}
