// Page script of the customer edit page: locks the form without the right to edit, stops or enables the customer.

// Without the right to edit, or for a stopped customer, the form's inputs are read only; the price level needs a super user.
function pageMain(canModify, disabled, superUser) {
    var form = document.getElementById('modify');
    if (!form)
        return;
    form.querySelectorAll('input,select,textarea').forEach(function (input) {
        if (!canModify || disabled)
            input.disabled = input.type !== 'hidden';
    });
    var level = form.querySelector('[name=OutUPLevel_]');
    if (level && !superUser)
        level.disabled = true;
}

// Stops an active customer or enables a stopped one (forbid holds the customer's Disable_).
function enableCus() {
    var form = document.getElementById('modify');
    location.href = 'TFrmCusInfo.stopOrEable?code=' + encodeURIComponent(form.querySelector('[name=code]').value)
        + '&forbid=' + form.querySelector('[name=forbid]').value;
}

// The page's dialogs are plain prompts that fill their fields themselves, so no dialog answer is awaited here.
function responseListenEvent(scope, name) {
}

// The retail customer edit page (TFrmCusInfo1.modify): the same locks as pageMain.
function indexHandle(canModify, disabled, superUser) {
    pageMain(canModify, disabled, superUser);
}

// Stops or enables the retail customer of the edit page.
function enableCus1() {
    var form = document.getElementById('modify');
    location.href = 'TFrmCusInfo1.stopOrEable?code=' + encodeURIComponent(form.querySelector('[name=code]').value)
        + '&forbid=' + form.querySelector('[name=forbid]').value;
}
