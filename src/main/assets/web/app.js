// Stand-in for the site's offline bundle: keeps the project's rows in localStorage, draws them
// into a PNG offered for download, and lets the studio's Back close an open row (#row-N).
const KEY = 'elsa-calculator-2026-v1';
let rows = [];
try { const saved = JSON.parse(localStorage.getItem(KEY)); if (Array.isArray(saved && saved.rows)) rows = saved.rows; } catch (e) {}
const list = document.getElementById('rows'), link = document.getElementById('export');

function render() {
  list.replaceChildren(...rows.map((row, i) => {
    const item = document.createElement('li'), open = document.createElement('a');
    open.href = '#' + (item.id = 'row-' + i); open.textContent = row.name + ' : ' + row.area; item.append(open); return item;
  }));
  const canvas = document.createElement('canvas'), g = canvas.getContext('2d');
  canvas.width = 480; canvas.height = 40 + 28 * rows.length;
  g.fillStyle = '#ffffff'; g.fillRect(0, 0, canvas.width, canvas.height);
  g.fillStyle = '#211a1e'; g.font = '18px sans-serif'; g.textAlign = 'right';
  rows.forEach((row, i) => g.fillText(row.name + ' : ' + row.area, canvas.width - 12, 32 + 28 * i));
  canvas.toBlob(blob => {
    if (link.href) URL.revokeObjectURL(link.href);
    link.href = URL.createObjectURL(blob); link.hidden = false;
  }, 'image/png');
}

document.getElementById('add').addEventListener('submit', event => {
  event.preventDefault();
  rows.push({ name: document.getElementById('name').value, area: Number(document.getElementById('area').value) });
  localStorage.setItem(KEY, JSON.stringify({ rows }));
  event.target.reset(); render();
});

// Back in the studio: an open row (a #row-N fragment) is closed here; anything else is the app's.
window.elsaStudioBack = () => {
  if (!location.hash) return false;
  location.replace('#'); return true;
};

render();
