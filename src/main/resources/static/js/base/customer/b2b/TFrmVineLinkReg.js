// Script of the downstream merchant list: the footer buttons post the ticked cards to an action.
function submitAction(action) {
    var form = document.getElementById('form2');
    form.method = 'post';
    form.action = action;
    form.submit();
}

// On the phone cards, a tap on a card ticks or clears its check box.
function blockCheck() {
    document.querySelectorAll('input[name=checkBoxName]').forEach(function (box) {
        var block = box.parentNode.parentNode;
        block.addEventListener('click', function (event) {
            if (event.target !== box && event.target.tagName !== 'A')
                box.checked = !box.checked;
        });
    });
}
