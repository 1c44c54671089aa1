// Stand-in for the room web app, served by the InfoScreen server, which is not rebuilt here: it shows the room ID.
(function () {
  var match = /\/MR\/([0-9]+)/.exec(window.location.pathname);
  document.getElementById('root').textContent = match ? 'Room ' + match[1] : '';
})();
