// Stand-in for the rich-text editor: CKEDITOR.replace(id) edits the textarea's HTML in an editable box (id cke_<id>)
// and keeps the textarea, which the form posts, up to date.
var CKEDITOR = {
    replace: function (id) {
        var area = document.getElementById(id);
        if (!area)
            return;
        var box = document.createElement('div');
        box.id = 'cke_' + id;
        box.contentEditable = area.readOnly ? 'false' : 'true';
        box.innerHTML = area.value;
        box.style.cssText = 'border: 1px solid #ccc; min-height: 12em; padding: .5em; background: #fff';
        box.addEventListener('input', function () { area.value = box.innerHTML; });
        area.style.display = 'none';
        area.parentNode.insertBefore(box, area.nextSibling);
    }
};
