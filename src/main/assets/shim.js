// Shim cho trang game: báo hướng đã chọn, nối nút xoay và ô nhập về app.
// MainActivity.docShim thay __HUONG__ bằng portrait, landscape hoặc "" (không đè hướng).
(function () {
  var N = window.SanguoNative;
  if (!N) return;   // không chạy trong app -> không làm gì
  var huong = '__HUONG__';
  var so = screen.orientation;
  if (huong) {
    try {
      Object.defineProperty(window, 'orientation', { configurable: true,
        get: function () { return huong == 'landscape' ? 90 : 0; } });
      Object.defineProperty(so, 'type', { configurable: true,
        get: function () { return huong + '-primary'; } });
    } catch (e) {}
  }
  // Nút xoay của game gọi screen.orientation.lock -> chuyển cho app.
  var cam = function (ten) { N.lockOrientation(String(ten)); return Promise.resolve(); };
  try { so.lock = cam; } catch (e) {}
  if (!so || so.lock !== cam) N.baoLoi('khong_cam_duoc_lock');
  // Ô nhập nhận/mất focus -> báo app nhường phím.
  function laO(el) {
    return !!el && (el.tagName == 'INPUT' || el.tagName == 'TEXTAREA' || !!el.isContentEditable);
  }
  document.addEventListener('focusin', function (e) { if (laO(e.target)) N.setTyping(true); }, true);
  document.addEventListener('focusout', function (e) { if (laO(e.target)) N.setTyping(false); }, true);
})();
