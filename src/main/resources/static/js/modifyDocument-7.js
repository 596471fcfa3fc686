// Page script of a document's edit page: save the head through its action, void, and auto-save.

// Posts the head (the button's form fields that are not read-only) and the lines of the grid #grid as a DataSet JSON
// `data` to the action and shows its answer.
function saveTran(action, button) {
    var head = {};
    button.form.querySelectorAll('input[name],select[name],textarea[name]').forEach(function (input) {
        if (!input.readOnly && input.type !== 'button' && input.type !== 'submit')
            head[input.name] = input.value;
    });
    // the lines: each row of the page's grid that has inputs, It_ from its first cell
    var rows = [];
    document.querySelectorAll('#grid tr[id^=tr]').forEach(function (tr) {
        var row = {It_: tr.cells[0].textContent.trim()};
        tr.querySelectorAll('input[name]').forEach(function (input) { row[input.name] = input.value; });
        if (Object.keys(row).length > 1)
            rows.push(row);
    });
    var body = 'data=' + encodeURIComponent(JSON.stringify({head: head, body: rows}));
    fetch(action, {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: body})
        .then(function (response) { return response.json(); })
        .then(function (answer) { document.getElementById('message').textContent = answer.message; });
}

// Asks before voiding, then submits the button's form with the button's name and value.
function cancelAlter(button) {
    if (!confirm('确定要作废此单据吗？'))
        return;
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = button.name;
    input.value = button.value;
    button.form.appendChild(input);
    button.form.submit();
}

// Saves by itself every that many seconds (0 = never).
function initTran(seconds) {
    if (Number(seconds) > 0)
        setInterval(function () {
            var button = document.querySelector('button[value=save]');
            if (button)
                button.click();
        }, Number(seconds) * 1000);
}

// Script of the attachment pages: a note while the chosen files are uploaded.
function updateStatus() {
    showMsg('正在上传附件，请稍候…');
}
