// Page script of the member card list.
function page_main() {
}

// Clears the points of every live card after the user confirms.
function clearIntergral() {
    if (confirm('确定要将所有可用会员卡积分清零吗？'))
        location.href = 'TFrmVipCard.clearIntegral';
}
