// Page script of a carrier's e-waybill settings: fills the printer lists from the Cainiao print client on this PC.
window.addEventListener('load', function () {
    var socket = new WebSocket('ws://127.0.0.1:13528');
    socket.onopen = function () {
        socket.send(JSON.stringify({cmd: 'getPrinters', requestID: String(Date.now()), version: '1.0'}));
    };
    socket.onmessage = function (event) {
        var printers = JSON.parse(event.data).printers || [];
        ['PrintName_', 'InvoicePrintName_'].forEach(function (name) {
            var select = document.querySelector('select[name=' + name + ']');
            printers.forEach(function (printer) {
                if (select && !Array.from(select.options).some(function (item) { return item.value === printer.name; }))
                    select.add(new Option(printer.name, printer.name));
            });
        });
        socket.close();
    };
});
