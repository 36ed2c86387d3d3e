// Sample site script for vimeo pages: marks the page for the detection in test.js.
window.sharkSiteScript = "vimeo";
