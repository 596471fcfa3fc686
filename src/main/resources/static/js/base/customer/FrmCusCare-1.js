// Dials the customer (on a phone) and saves the call record of the form.
function callPhoneNumber(mobile, formId) {
    if (/Mobile/.test(navigator.userAgent))
        window.open('tel:' + mobile);
    submitForm(formId);
}
