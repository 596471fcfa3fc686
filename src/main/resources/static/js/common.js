// Stand-in for the platform's common page script: the functions the pages' buttons and scripts call.

// Posts the form with a non-empty opera (the value given, else the form's id), to another action where one is given.
function submitForm(formId, value, action) {
    var form = document.getElementById(formId);
    var opera = form.querySelector('input[name=opera]');
    if (!opera) {
        opera = document.createElement('input');
        opera.type = 'hidden';
        opera.name = 'opera';
        form.appendChild(opera);
    }
    opera.value = value || formId;
    if (action)
        form.action = action;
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

// Fills a field (the first of the comma-separated ids or names) with the value asked for.
function pickValue(title, fields) {
    var name = String(fields).split(',')[0];
    var input = document.getElementById(name) || document.getElementsByName(name)[0];
    var value = prompt(title, input.value);
    if (value !== null)
        input.value = value;
}

// The dialogs of the fields: each asks for the value it picks.
function showCusDialog(fields) { pickValue('客户代码', fields); }
function showsalesmanDialog(fields) { pickValue('业务人员代码', fields); }
function showUserDialog(fields) { pickValue('用户代码', fields); }
function showSupDialog(fields) { pickValue('供应商代码', fields); }
function showProductDialog(fields) { pickValue('商品编号', fields); }
function showProductClassDialog(fields) { pickValue('商品类别', fields); }
function showBrandDialog(fields) { pickValue('商品品牌', fields); }
function showDateDialog(fields) { pickValue('日期 (yyyy-MM-dd)', fields); }
function showYMDialog(fields) { pickValue('年月 (yyyyMM)', fields); }

// Ticks or clears every check box of the name.
function checkAll(name, checked) {
    document.getElementsByName(name).forEach(function (box) {
        box.checked = checked;
    });
}

// Shows a waiting note while the form of the id is submitted.
function searchWaiting(formId) {
    var form = document.getElementById(formId);
    if (form)
        form.addEventListener('submit', function () {
            document.getElementById('message').textContent = '正在查询，请稍候…';
        });
}

// Signs a step of a work flow: posts the form's flow fields (agree 1 or 0, remark asked for) to the check action.
function workflowCheck(formId, url, tbNo, it, agree) {
    var remark = prompt(agree ? '签核备注' : '拒签备注', '');
    if (remark === null)
        return;
    var form = document.getElementById(formId);
    var values = {isAgree: agree, flowRemark: remark, flowIt: it, flowTBNo: tbNo};
    for (var name in values) {
        var input = form.querySelector('input[name=' + name + ']');
        if (!input) {
            input = document.createElement('input');
            input.type = 'hidden';
            input.name = name;
            form.appendChild(input);
        }
        input.value = values[name];
    }
    form.action = url;
    form.submit();
}

// Lists the positions of the data URL (a JSON list) in the map box, around the centre given.
function showHotMap(id, url, center) {
    var box = document.getElementById(id);
    box.textContent = center;
    fetch(url).then(function (response) {
        return response.json();
    }).then(function (data) {
        (data.list || (data.data && data.data.list) || []).forEach(function (item) {
            var line = document.createElement('p');
            line.textContent = Object.values(item).join(' ');
            box.appendChild(line);
        });
    });
}

// Starts the image slider of the selector where the slider script is loaded.
function startSwiper(selector) {
    if (window.Swiper)
        new Swiper(selector);
}
