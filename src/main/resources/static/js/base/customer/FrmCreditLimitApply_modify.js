// Script of the credit application page: lines added, deleted and edited, sign-off record and answer.

// Starts the page of a document in the status given: a draft sums its lines as they are edited.
function page_main(status) {
    if (Number(status) === 0)
        onGridEdit();
}

// Asks for a new line (dates, amount, remark) and posts it to the page's add action.
function appendBody() {
    var values = {};
    var asks = {startDate: '生效日期 (yyyy-MM-dd)', endDate: '失效日期 (yyyy-MM-dd)', amount: '信用金额', remark: '备注'};
    for (var name in asks) {
        var value = prompt(asks[name], '');
        if (value === null)
            return;
        values[name] = value;
    }
    postForm('TFrmCusCreditLimit.creditApplyAppendBody', values);
}

// Deletes the line it after asking, shows the answer and reloads the page.
function deleteAlter(url, it) {
    if (!confirm('确定要删除第 ' + it + ' 行吗？'))
        return;
    $.post(url, {it: it}, function (text) {
        showMsg(JSON.parse(text).message);
        location.reload();
    });
}

// Asks for the date of a line's date input.
function selectDate(input) {
    var value = prompt('日期 (yyyy-MM-dd)', input.value);
    if (value !== null)
        input.value = value;
}

// Shows the sum of the lines' amounts as the application's amount.
function onGridEdit() {
    var total = 0;
    document.querySelectorAll('#grid input[name=Amount_]').forEach(function (input) {
        total += Number(input.value) || 0;
    });
    var amount = document.getElementById('Amount_');
    if (amount)
        amount.value = total;
}

// Opens the sign-off record of the document.
function showFlowRecord(tbNo) {
    window.open('TFrmCusCreditLimit.creditApplyShowFlowRecord?TBNo=' + encodeURIComponent(tbNo));
}

// Posts the sign-off answer with the remark typed in #checkRemark to the action.
function submitCheck(url) {
    var form = document.getElementById('deleteBody');
    form.querySelector('input[name=flowRemark]').value = document.getElementById('checkRemark').value;
    form.action = url;
    form.submit();
}
