// Page script of the online mall pages (TFrmProSearch): going to a product and back to the same place of a list,
// favourites, the news pages and the filter rows.

// The place of a list is kept per key (in this tab's session) when a product is opened, and found again on return.
function saveHistory_new(box, key, url) {
    sessionStorage.setItem('mall:' + key, window.scrollY);
    location.href = url;
}
function saveHistory(url) { location.href = url; }
function recoverHistory_new(box, key) {
    var y = sessionStorage.getItem('mall:' + key);
    if (y !== null)
        window.scrollTo(0, Number(y));
}
// Forgets the places of the keys (comma separated), e.g. when the supplier or the search changes.
function clearHistory(keys) { keys.split(',').forEach(function (key) { sessionStorage.removeItem('mall:' + key); }); }
function clearAllHistory(keys) { clearHistory(keys); }
function clearHistoryToSearch(keys) { clearHistory(keys); }
function clearHistoryTo(keys, url) { clearHistory(keys); location.href = url; }
function clearAllHistoryTo(keys, url) { clearHistory(keys); location.href = url; }

// Calls to the phone app's shell (its bars, menus, scanner, footer, paging by scrolling) and to the page library's
// slider: a browser has none of them, the pages work without.
function pageInit() {}
function pageInit_new() {}
function addFooterClick() {}
function showScrollButtons() {}
function hidePhoneBar() {}
function hidePhoneToolBar() {}
function showIndexMenus() {}
function scanQrCode() {}
function initInputClear() {}
function initSwiper() {}

function showLoading(element) { element.style.cursor = 'wait'; }
function openWindow(url) { window.open(url, '_blank'); }

// Favourites: keeps or drops the part (answer {msg, result}); the page shows the new state.
function postCollect(action, partCode, done) {
    fetch('TFrmProSearch.' + action + '?partCode=' + encodeURIComponent(partCode))
        .then(function (response) { return response.json(); })
        .then(function (data) {
            showMsg(data.msg);
            if (data.result)
                done();
        });
}
function addCollect(element, partCode) { postCollect('addCollect', partCode, function () { location.reload(); }); }
function cancelCollect(element, partCode) { postCollect('cancelCollect', partCode, function () { location.reload(); }); }
function deleteCollect(element, partCode) {
    postCollect('cancelCollect', partCode, function () { element.closest('.block401').remove(); });
}

// News list pages, and the page chosen in its box.
function prevPage(page) {
    if (page >= 1)
        location.href = 'TFrmProSearch.newsMore?pageno=' + page;
}
function nextPage(page, count) {
    if (page < count)
        location.href = 'TFrmProSearch.newsMore?pageno=' + (page + 1);
}
function initNewsList() {
    var box = document.getElementById('toPage');
    if (box)
        box.addEventListener('change', function () { location.href = 'TFrmProSearch.newsMore?pageno=' + box.value; });
}

// A filter row opened to all its items or closed again.
function itemMore(element) {
    var open = element.parentNode.classList.toggle('itemBoxMore');
    element.classList.toggle('more', open);
    element.firstChild.textContent = open ? '收起' : '展开';
}
// A major class of the favourites page (the first item: all classes).
function class1Send(element) {
    var all = element.parentNode.classList.contains('classification_nav');
    location.href = 'TFrmProSearch.myCollect?submit=true&class1=' + (all ? '' : encodeURIComponent(element.textContent));
}

// The tabs of a model: its parts, or its accessories (the options marked hideOption).
function select(tab, showParts) {
    document.querySelectorAll('.children,.parts').forEach(function (e) { e.classList.toggle('tabs-select', e.matches(tab)); });
    document.querySelectorAll('.hideOption').forEach(function (e) { e.style.display = showParts ? '' : 'none'; });
}
// Marks the chosen option button of each option row of the model's form.
function initMarque(formId) {
    document.querySelectorAll('#' + formId + ' button').forEach(function (button) {
        button.addEventListener('click', function () {
            button.parentNode.querySelectorAll('button').forEach(function (e) { e.classList.toggle('select', e === button); });
        });
    });
}
