// Stand-in for the platform's common page script: the functions the pages' buttons and scripts call.

// Posts the form with a non-empty opera (the value given, else the form's id), to another action where one is given.
function submitForm(formId, value, action) {
    var form = document.getElementById(formId);
    formInput(form, 'opera').value = value || formId;
    if (action)
        form.action = action;
    form.submit();
}

// The form's input of the name, a hidden one added where the form has none.
function formInput(form, name) {
    var input = form.querySelector('input[name=' + name + ']');
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = name;
        form.appendChild(input);
    }
    return input;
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
// The address dialog: asks for the area, then the detail address (the second id).
function showQuickSite2Dialog(fields) {
    var ids = String(fields).split(',');
    pickValue('地区 (省市区)', ids[0]);
    pickValue('详细地址', ids[1]);
}

// The cloud-warehouse dialog: asks for the warehouse corp and hands it to the callback.
function showCsmCorpNoDialog(value, callback) {
    var corpNo = prompt('云仓帐套代码', value);
    if (corpNo)
        callback(corpNo);
}

// Posts the form, with its ticked boxes, to the action, the warehouse corp chosen as csmCorpNo.
function submitFinish(action, formId, row) {
    var form = document.getElementById(formId);
    formInput(form, 'csmCorpNo').value = row;
    form.action = action;
    form.submit();
}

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
    for (var name in values)
        formInput(form, name).value = values[name];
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

// Ticks a row's check box when the row (not its inputs or links) is clicked.
function trCheck() {
    document.querySelectorAll('input[name=checkBoxName]').forEach(function (box) {
        var row = box.closest('tr');
        if (row)
            row.addEventListener('click', function (e) {
                if (e.target.closest('input,a,button,select,label') === null)
                    box.checked = !box.checked;
            });
    });
}

// Posts to the action: the values given, else the form holding the ticked boxes (checkBoxName).
function postForm(action, values) {
    var box = document.querySelector('[name=checkBoxName]');
    var form = !values && box && box.form ? box.form : document.createElement('form');
    if (!form.parentNode) {
        form.method = 'post';
        for (var name in values || {})
            formInput(form, name).value = values[name];
        document.body.appendChild(form);
    }
    form.action = action;
    form.submit();
}

function showCusAreaDialog(fields) { pickValue('销售区域 (省/市/区)', fields); }
function showsaBankNameDialog(fields) { pickValue('银行账户', fields); }

// Keeps a list at the row last opened: remembers the clicked row of the page's grid and scrolls back to it.
function trPosition() {
    var key = 'trPosition:' + location.pathname, rows = document.querySelectorAll('table tr');
    rows.forEach(function (tr, i) {
        tr.addEventListener('click', function () { sessionStorage.setItem(key, i); });
    });
    var row = rows[sessionStorage.getItem(key)];
    if (row)
        row.scrollIntoView({block: 'center'});
}

// Shows a message in the page's message box.
function showMsg(text) {
    document.getElementById('message').textContent = text;
}

function showAccountEditDialog(fields) { pickValue('会计科目代码', fields); }

// The few calls of the page library that the pages' inline scripts make: $(function), $(selector | element) with
// css, closest, find, val (get or set), attr (get or set), remove, text, is, click, change, on, show, hide, height,
// outerHeight and the image viewer (that of js/viewer/viewer-jquery.min.js where the page loads it); $.post.
function $(arg) {
    if (typeof arg === 'function')
        return document.readyState === 'loading' ? document.addEventListener('DOMContentLoaded', arg) : arg();
    var items = typeof arg === 'string' ? Array.from(document.querySelectorAll(arg)) : [].concat(arg || []);
    var set = {
        css: function (name, value) {
            var styles = typeof name === 'string' ? {[name]: value} : name;
            items.forEach(function (e) { for (var key in styles) e.style.setProperty(key, typeof styles[key] === 'number' ? styles[key] + 'px' : styles[key]); });
            return set;
        },
        closest: function (selector) { return $(items.map(function (e) { return e.closest(selector); }).filter(Boolean)); },
        find: function (selector) { return $(items.flatMap(function (e) { return Array.from(e.querySelectorAll(selector)); })); },
        val: function (value) {
            if (value === undefined)
                return items.length ? items[0].value : undefined;
            items.forEach(function (e) { e.value = value; });
            return set;
        },
        attr: function (name, value) {
            if (value === undefined)
                return items.length ? items[0].getAttribute(name) : undefined;
            items.forEach(function (e) { e.setAttribute(name, value); });
            return set;
        },
        remove: function () { items.forEach(function (e) { e.remove(); }); return set; },
        text: function (text) { items.forEach(function (e) { e.textContent = text; }); return set; },
        is: function (selector) { return items.some(function (e) { return e.matches(selector); }); },
        click: function (fn) { items.forEach(function (e) { e.addEventListener('click', fn); }); return set; },
        change: function (fn) { items.forEach(function (e) { e.addEventListener('change', fn); }); return set; },
        on: function (event, fn) { items.forEach(function (e) { e.addEventListener(event, fn); }); return set; },
        show: function () { items.forEach(function (e) { e.style.display = ''; }); return set; },
        hide: function () { items.forEach(function (e) { e.style.display = 'none'; }); return set; },
        viewer: function (options) { if ($.viewer) $.viewer(items, options); return set; },
        height: function () { var e = items[0]; return e === window ? window.innerHeight : e ? e.offsetHeight : 0; },
        outerHeight: function (margin) {
            var e = items[0], style = e && getComputedStyle(e);
            return e ? e.offsetHeight + (margin ? parseFloat(style.marginTop) + parseFloat(style.marginBottom) : 0) : 0;
        }
    };
    return set;
}
$.post = function (url, params, callback) {
    fetch(url, {method: 'POST', body: new URLSearchParams(params)}).then(function (response) {
        return response.text();
    }).then(callback);
};

// Puts the cursor in the input of the id and selects its text.
function setFocusSelect(id) {
    var input = document.getElementById(id);
    if (input) {
        input.focus();
        input.select();
    }
}

function showCusTypeDialog(fields) { pickValue('客户类别', fields); }
function showAreaDialog(fields) { pickValue('地区 (省/市/区)', fields); }
function showDepartmentDialog(fields) { pickValue('部门代码', fields); }

// Folds the toolbar's help: a click on a help section's title shows or hides its lines.
function initSheetClamp() {
    document.querySelectorAll('aside.toolbar section.sheet h4').forEach(function (title) {
        title.addEventListener('click', function () {
            title.parentNode.querySelectorAll('p.help').forEach(function (line) {
                line.style.display = line.style.display === 'none' ? '' : 'none';
            });
        });
    });
}

// Makes a whole card of a phone list open its operation link (the last link of the card's first line).
function initChunkLinkClickArea(name) {
    document.querySelectorAll('div.chunk').forEach(function (chunk) {
        var links = chunk.querySelectorAll('div.block:first-child a');
        var link = links[links.length - 1];
        if (link)
            chunk.addEventListener('click', function (e) {
                if (e.target.closest('a,input,button') === null)
                    location.href = link.href;
            });
    });
}

// Widens the rich-text editor of the textarea of the id to the form's width.
function widthStyle(id) {
    var box = document.getElementById('cke_' + id);
    if (box)
        box.style.width = '100%';
}
