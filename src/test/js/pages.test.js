// The export and import pages, run in jsdom with fake-indexeddb against a bridge double that keeps
// the records as UpgradeGate does.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const {JSDOM} = require('jsdom');
const {IDBFactory} = require('fake-indexeddb');

const IMPORT = 'https://appassets.androidplatform.net/assets/upgrade/import.html';
// jsdom keeps no localStorage for file:// pages, so the old origin is played by another address.
const OLD = 'https://old.invalid/index.html';

function bridge() {
  const gate = {calls: [], records: []};
  gate.call = (message) => {
    const request = JSON.parse(message);
    gate.calls.push(request.op);
    if (request.op === gate.refuse) return JSON.stringify({ok: false, error: 'Refused ' + request.op});
    if (request.op === 'startExport') gate.records = [];
    if (request.op === 'append') {
      assert.ok(request.chunk.length <= 65537);
      assert.doesNotMatch(request.chunk, /[\ud800-\udbff]$/);
      gate.staged = (gate.staged || '') + request.chunk;
    }
    if (request.op === 'endRecord') gate.records.push(gate.staged), gate.staged = '';
    if (request.op === 'seal') gate.sealed = request.summary;
    if (request.op === 'finish') gate.finished = request.summary;
    if (request.op === 'openRecord') gate.reading = gate.records[request.index];
    if (request.op === 'meta') return JSON.stringify({ok: true, summary: gate.sealed, records: gate.records.length});
    if (request.op === 'readChunk') {
      const text = gate.reading.slice(0, 65536);
      gate.reading = gate.reading.slice(65536);
      return JSON.stringify({ok: true, text, eof: gate.reading === ''});
    }
    return '{"ok":true}';
  };
  return gate;
}

async function page(file, url, gate, indexedDB, entries = {}) {
  const html = fs.readFileSync(path.join(__dirname, '../../main/assets', file), 'utf8');
  const {window} = new JSDOM(html, {url, runScripts: 'dangerously', beforeParse(window) {
    for (const key in entries) window.localStorage.setItem(key, entries[key]);
    Object.assign(window, {RentenexUpgrade: gate, indexedDB});
  }});
  const retry = window.document.getElementById('retry');
  for (let tries = 0; retry.hidden && !/openImport|openApp/.test(gate.calls.at(-1)); tries++) {
    assert.ok(tries < 500, 'the page never ended');
    await new Promise((resolve) => setTimeout(resolve, 10));
  }
  return window;
}

function request(pending) {
  return new Promise((resolve, reject) => {
    pending.onsuccess = () => resolve(pending.result);
    pending.onerror = () => reject(pending.error);
  });
}

async function database(factory, name, version, upgrade) {
  const opening = factory.open(name, version);
  opening.onupgradeneeded = () => upgrade(opening.result);
  return request(opening);
}

async function rows(db, name) {
  const store = db.transaction(name).objectStore(name);
  return Promise.all([request(store.getAllKeys()), request(store.getAll())]);
}

test('the export page moves every entry, database, index and row to the import page', async () => {
  const old = new IDBFactory();
  const notes = await database(old, 'notes', 3, (db) => {
    db.createObjectStore('items', {keyPath: 'id'}).createIndex('byTitle', 'title', {unique: true});
  });
  await request(notes.transaction('items', 'readwrite').objectStore('items').put({id: 1, title: 'Rent'}));
  await request(notes.transaction('items', 'readwrite').objectStore('items').put({id: 2, title: 'Tax'}));
  notes.close();
  const settings = await database(old, 'settings', 1, (db) => db.createObjectStore('pairs'));
  await request(settings.transaction('pairs', 'readwrite').objectStore('pairs').put({on: true}, 'theme'));
  settings.close();
  // The high surrogate stands last in the first 65536 characters of this entry's record.
  const prefix = JSON.stringify({type: 'localStorage', key: 'long', value: ''}).length - 2;
  const entries = {name: 'Ada', long: 'a'.repeat(65535 - prefix) + '\u{1F600}b'};
  const gate = bridge();

  await page('htmlapp/root/index.html', OLD, gate, old, entries);
  assert.deepStrictEqual(gate.sealed, {localStorage: 2, databases: 2, idbRecords: 3, records: 7});
  assert.strictEqual(gate.calls.at(-1), 'openImport');

  const fresh = new IDBFactory();
  const window = await page('upgrade/import.html', IMPORT, gate, fresh);
  assert.deepStrictEqual(gate.finished, gate.sealed);
  assert.strictEqual(gate.calls.at(-1), 'openApp');
  assert.deepStrictEqual({...window.localStorage}, entries);
  const restoredNotes = await database(fresh, 'notes', 3, assert.fail);
  const index = restoredNotes.transaction('items').objectStore('items').index('byTitle');
  assert.deepStrictEqual([index.keyPath, index.unique], ['title', true]);
  assert.deepStrictEqual(await rows(restoredNotes, 'items'), [[1, 2], [{id: 1, title: 'Rent'}, {id: 2, title: 'Tax'}]]);
  const restoredSettings = await database(fresh, 'settings', 1, assert.fail);
  assert.deepStrictEqual(await rows(restoredSettings, 'pairs'), [['theme'], [{on: true}]]);
});

test('a refused reply shows its error and Retry runs the steps again', async () => {
  const gate = bridge();
  gate.refuse = 'seal';
  const window = await page('htmlapp/root/index.html', OLD, gate, new IDBFactory(), {name: 'Ada'});
  const retry = window.document.getElementById('retry');
  assert.strictEqual(window.document.getElementById('status').textContent, 'Refused seal');
  assert.strictEqual(retry.hidden, false);

  gate.refuse = null;
  retry.click();
  await new Promise((resolve) => setTimeout(resolve, 50));
  assert.strictEqual(gate.calls.at(-1), 'openImport');
  assert.strictEqual(retry.hidden, true);
  assert.deepStrictEqual(gate.sealed, {localStorage: 1, databases: 0, idbRecords: 0, records: 1});
});
