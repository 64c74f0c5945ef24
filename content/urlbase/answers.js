// Question page of the study drawer: its verse links are listed as rows below the page, so a
// tap on one inside the answer does not navigate the page away.
document.addEventListener("click", function (e) {
	for (var n = e.target; n; n = n.parentNode) {
		if (n.tagName == "A") {
			e.preventDefault();
			return;
		}
	}
}, true);
