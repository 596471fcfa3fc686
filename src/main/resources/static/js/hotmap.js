// Script of the customer map: the device icon shows its second image while the pointer is over it.
function initDeviceIcon(id) {
    var box = document.getElementById(id);
    if (!box)
        return;
    var images = box.querySelectorAll('img');
    box.addEventListener('mouseenter', function () { images[0].style.display = 'none'; images[1].style.display = ''; });
    box.addEventListener('mouseleave', function () { images[1].style.display = 'none'; images[0].style.display = ''; });
}
