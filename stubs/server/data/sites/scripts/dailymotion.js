// Sample site script for dailymotion pages: marks the page for the detection in test.js.
window.sharkSiteScript = "dailymotion";
