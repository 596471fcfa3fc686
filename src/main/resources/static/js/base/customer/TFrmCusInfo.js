// Page script of the customer list: effective/revoke of the ticked customers and the export link.

// Posts the ticked customers (form3) to updateStatus with the new status (1 effective, 0 revoked).
function updateFinish(status) {
    var form = document.getElementById('form3');
    form.querySelector('input[name=newStatus]').value = status;
    form.action = 'TFrmCusInfo.updateStatus';
    form.submit();
}

// Opens the export link, which answers the file.
function exportExcel(url) {
    location.href = url;
}
