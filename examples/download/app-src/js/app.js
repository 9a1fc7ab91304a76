document.addEventListener("DOMContentLoaded", function () { document.title = "mini-app ready"; });
