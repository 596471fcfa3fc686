// Page script of the retail customer list: effective/revoke of the ticked customers.

// Posts the ticked customers (form2, absent when the list is empty) to updateStatus with the new status (1 effective, 0 revoked).
function updateFinish(status) {
    var form = document.getElementById('form2');
    if (!form) {
        location.href = 'TFrmCusInfo1.updateStatus?newStatus=' + status;
        return;
    }
    form.querySelector('input[name=newStatus]').value = status;
    form.action = 'TFrmCusInfo1.updateStatus';
    form.submit();
}
