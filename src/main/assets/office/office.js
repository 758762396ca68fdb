/*
 * Shared script of the office pages (docx, pptx, xlsx) that live.ppt.impl.DocxParser and its
 * subclasses load. The app taps the page once after it has loaded; the tap lands on the file
 * input covering the page, and the app answers the file chooser with the document. The page
 * reads the document's text and lays it out, then calls Android.onLoadSuccess(), or
 * Android.onLoadError(message) when it cannot.
 *
 * Office files are zip packages. Entries are read from the zip's central directory and inflated
 * with the browser's DecompressionStream; only text is shown (no pictures or styling).
 */
var Office = (function () {
    'use strict';

    function report(ok, msg) {
        var bridge = window.Android;
        if (!bridge) {
            return;
        }
        if (ok) {
            bridge.onLoadSuccess();
        } else {
            bridge.onLoadError(String(msg || 'Error'));
        }
    }

    function u16(view, pos) {
        return view.getUint16(pos, true);
    }

    function u32(view, pos) {
        return view.getUint32(pos, true);
    }

    /** Name -> {method, size, offset} from the central directory. */
    function readDirectory(buffer) {
        var view = new DataView(buffer);
        var end = -1;
        for (var i = buffer.byteLength - 22; i >= 0 && i >= buffer.byteLength - 65557; i--) {
            if (u32(view, i) === 0x06054b50) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            throw new Error('Not an Office document');
        }
        var count = u16(view, end + 10);
        var pos = u32(view, end + 16);
        var decoder = new TextDecoder('utf-8');
        var entries = {};
        for (var n = 0; n < count; n++) {
            if (u32(view, pos) !== 0x02014b50) {
                throw new Error('Damaged document');
            }
            var method = u16(view, pos + 10);
            var size = u32(view, pos + 20);
            var nameLength = u16(view, pos + 28);
            var extraLength = u16(view, pos + 30);
            var commentLength = u16(view, pos + 32);
            var offset = u32(view, pos + 42);
            var name = decoder.decode(new Uint8Array(buffer, pos + 46, nameLength));
            entries[name] = {method: method, size: size, offset: offset};
            pos += 46 + nameLength + extraLength + commentLength;
        }
        return entries;
    }

    /** Promise of the entry's text, or of null when the package has no such entry. */
    function readText(buffer, entries, name) {
        var entry = entries[name];
        if (!entry) {
            return Promise.resolve(null);
        }
        var view = new DataView(buffer);
        var start = entry.offset + 30 + u16(view, entry.offset + 26) + u16(view, entry.offset + 28);
        var data = new Uint8Array(buffer, start, entry.size);
        if (entry.method === 0) {
            return Promise.resolve(new TextDecoder('utf-8').decode(data));
        }
        if (entry.method !== 8) {
            return Promise.reject(new Error('Unsupported compression'));
        }
        if (typeof DecompressionStream === 'undefined') {
            return Promise.reject(new Error('This WebView cannot open Office documents'));
        }
        var stream = new Blob([data]).stream().pipeThrough(new DecompressionStream('deflate-raw'));
        return new Response(stream).text();
    }

    function parseXml(text) {
        return new DOMParser().parseFromString(text, 'application/xml');
    }

    /** Elements by local name, whatever the namespace prefix. */
    function byName(node, localName) {
        return node.getElementsByTagNameNS('*', localName);
    }

    /** Text of all localName elements (w:t, a:t, ...) under node, joined. */
    function joinText(node, localName) {
        var parts = byName(node, localName);
        var text = '';
        for (var i = 0; i < parts.length; i++) {
            text += parts[i].textContent;
        }
        return text;
    }

    function addParagraph(parent, text) {
        var p = document.createElement('p');
        p.textContent = text;
        parent.appendChild(p);
    }

    /** Names matching prefix + number + '.xml', in number order. */
    function numbered(entries, prefix) {
        var re = new RegExp('^' + prefix.replace(/\//g, '\\/') + '(\\d+)\\.xml$');
        return Object.keys(entries).filter(function (name) {
            return re.test(name);
        }).sort(function (a, b) {
            return Number(a.match(re)[1]) - Number(b.match(re)[1]);
        });
    }

    function renderDocx(buffer, entries, root) {
        return readText(buffer, entries, 'word/document.xml').then(function (xml) {
            if (xml === null) {
                throw new Error('Not a Word document');
            }
            var paragraphs = byName(parseXml(xml), 'p');
            for (var i = 0; i < paragraphs.length; i++) {
                addParagraph(root, joinText(paragraphs[i], 't'));
            }
        });
    }

    function renderPptx(buffer, entries, root) {
        var slides = numbered(entries, 'ppt/slides/slide');
        if (slides.length === 0) {
            return Promise.reject(new Error('Not a PowerPoint document'));
        }
        return Promise.all(slides.map(function (name) {
            return readText(buffer, entries, name);
        })).then(function (texts) {
            texts.forEach(function (xml) {
                var section = document.createElement('section');
                var paragraphs = byName(parseXml(xml), 'p');
                for (var i = 0; i < paragraphs.length; i++) {
                    var text = joinText(paragraphs[i], 't');
                    if (text.length > 0) {
                        addParagraph(section, text);
                    }
                }
                root.appendChild(section);
            });
        });
    }

    function renderXlsx(buffer, entries, root) {
        var sheets = numbered(entries, 'xl/worksheets/sheet');
        if (sheets.length === 0) {
            return Promise.reject(new Error('Not an Excel document'));
        }
        return readText(buffer, entries, 'xl/sharedStrings.xml').then(function (xml) {
            var shared = [];
            if (xml !== null) {
                var items = byName(parseXml(xml), 'si');
                for (var i = 0; i < items.length; i++) {
                    shared.push(joinText(items[i], 't'));
                }
            }
            return Promise.all(sheets.map(function (name) {
                return readText(buffer, entries, name);
            })).then(function (texts) {
                texts.forEach(function (sheetXml) {
                    root.appendChild(sheetTable(parseXml(sheetXml), shared));
                });
            });
        });
    }

    /** Column number (0-based) of a cell reference such as "C7". */
    function column(ref) {
        var letters = (ref || '').replace(/[^A-Z]/g, '');
        var n = 0;
        for (var i = 0; i < letters.length; i++) {
            n = n * 26 + (letters.charCodeAt(i) - 64);
        }
        return n - 1;
    }

    function sheetTable(doc, shared) {
        var table = document.createElement('table');
        var rows = byName(doc, 'row');
        for (var r = 0; r < rows.length; r++) {
            var tr = document.createElement('tr');
            var cells = byName(rows[r], 'c');
            var next = 0;
            for (var c = 0; c < cells.length; c++) {
                var cell = cells[c];
                var col = column(cell.getAttribute('r'));
                for (; col > next; next++) {
                    tr.appendChild(document.createElement('td'));
                }
                var type = cell.getAttribute('t');
                var value = byName(cell, 'v')[0];
                var text = '';
                if (type === 's' && value) {
                    text = shared[Number(value.textContent)] || '';
                } else if (type === 'inlineStr') {
                    text = joinText(cell, 't');
                } else if (value) {
                    text = value.textContent;
                }
                var td = document.createElement('td');
                td.textContent = text;
                tr.appendChild(td);
                next++;
            }
            table.appendChild(tr);
        }
        return table;
    }

    var renderers = {docx: renderDocx, pptx: renderPptx, xlsx: renderXlsx};

    /** Wires the page's file input to the renderer of kind ('docx', 'pptx' or 'xlsx'). */
    function init(kind) {
        var input = document.getElementById('file');
        var content = document.getElementById('content');
        input.addEventListener('change', function () {
            var file = input.files && input.files[0];
            if (!file) {
                report(false, 'No document chosen');
                return;
            }
            var reader = new FileReader();
            reader.onerror = function () {
                report(false, 'Cannot read the document');
            };
            reader.onload = function () {
                var buffer = reader.result;
                var entries;
                try {
                    entries = readDirectory(buffer);
                } catch (e) {
                    report(false, e.message);
                    return;
                }
                content.textContent = '';
                renderers[kind](buffer, entries, content).then(function () {
                    input.style.display = 'none';
                    report(true);
                }, function (e) {
                    report(false, e && e.message);
                });
            };
            reader.readAsArrayBuffer(file);
        });
    }

    return {init: init};
})();
