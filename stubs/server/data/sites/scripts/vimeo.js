/* Sample site script for vimeo pages. The browser injects it after test.js on pages whose address
   contains "vimeo"; it writes a line to the log through the page bridge. */
window.vbrowser.log("site script ran: vimeo");
