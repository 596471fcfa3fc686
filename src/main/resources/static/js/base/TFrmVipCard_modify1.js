// Page script of editing a member card.

// Ticks the card's discount type (0 points, 1 discount); the type is not changed here.
function chkRadType(type) {
    ['RadType1', 'RadType2'].forEach(function (id, i) {
        var radio = document.getElementById(id);
        if (radio) {
            radio.checked = i == type;
            radio.disabled = true;
        }
    });
}

// Without the right to modify, the form's inputs are read-only.
function indexHandle(canModify) {
    if (!canModify)
        document.querySelectorAll('#modify input, #modify select, #modify textarea').forEach(function (input) {
            input.disabled = true;
        });
}
