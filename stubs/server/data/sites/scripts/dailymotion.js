/* Sample site script for dailymotion pages. The browser injects it after test.js on pages whose address
   contains "dailymotion"; it writes a line to the log through the page bridge. */
window.vbrowser.log("site script ran: dailymotion");
