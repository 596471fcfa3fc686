// Stand-in for the platform's common page script: the functions the pages' buttons and scripts call.

// Posts the form with a non-empty opera, which tells a save apart from a first display.
function submitForm(formId) {
    var form = document.getElementById(formId);
    var opera = form.querySelector('input[name=opera]');
    if (!opera) {
        opera = document.createElement('input');
        opera.type = 'hidden';
        opera.name = 'opera';
        form.appendChild(opera);
    }
    opera.value = formId;
    form.submit();
}

// Empties the hidden inputs beside a text input when its text is cleared.
function clearNearHidden() {
    document.querySelectorAll('input[type=text]').forEach(function (input) {
        input.addEventListener('change', function () {
            if (input.value === '')
                input.parentNode.querySelectorAll('input[type=hidden]').forEach(function (hidden) {
                    hidden.value = '';
                });
        });
    });
}

// Picks a customer: asks for its code and puts it into the field.
function showCusDialog(field) {
    var input = document.getElementsByName(field)[0];
    var code = prompt('客户代码', input.value);
    if (code !== null)
        input.value = code;
}
