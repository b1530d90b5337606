// Stand-in for the collector server, for local runs and tests of the SDK.
// It answers every API method with JSON computed from the request and keeps what it receives
// in a store folder; GET /sessions and GET /sessions/<token> show that folder, read-only.
// Run: node stubs/collector-server.js <port> <storeDir> <optionsFile>   (listens on 127.0.0.1)
// Store layout: <storeDir>/index.json (apiKeys, builds, session counters),
// <storeDir>/_apps/<project>/icon.<ext> and build-<build>.json (build info),
// <storeDir>/<token or "anonymous">/ start.json, events.jsonl, screens/, crashes.jsonl,
// identity.json, <method>/ (other methods).
'use strict';
const http = require('http');
const zlib = require('zlib');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { URL } = require('url');

const [port, storeDir, optionsFile] = process.argv.slice(2);
if (!port || !storeDir || !optionsFile) {
	console.error('usage: node collector-server.js <port> <storeDir> <optionsFile>');
	process.exit(2);
}
fs.mkdirSync(storeDir, { recursive: true });

// NameUtils.ApiMethod
const METHODS = ['uploadSession', 'uploadImage', 'uploadBinary', 'sendEvents', 'sendFeedback',
	'sendAnonymousFeedback', 'sendFile', 'sendFileMeta', 'sendMetrics', 'sendVideo', 'sendAppInfo',
	'sendStatus', 'sendCrash', 'sendException', 'heartbeat'];

/** A failure that becomes a JSON reply with this status. */
class Fail extends Error {
	constructor(code, msg) { super(msg); this.code = code; }
}

// ---- store helpers ----
const p = (...parts) => path.join(storeDir, ...parts);
const readJson = (file, def) => fs.existsSync(file) ? JSON.parse(fs.readFileSync(file, 'utf8')) : def;
const writeJson = (file, obj) => {
	fs.mkdirSync(path.dirname(file), { recursive: true });
	fs.writeFileSync(file, JSON.stringify(obj, null, 1));
};
const readLines = (file) => fs.existsSync(file)
	? fs.readFileSync(file, 'utf8').split('\n').filter((l) => l).map((l) => JSON.parse(l)) : [];
const appendLines = (file, objs) => {
	fs.mkdirSync(path.dirname(file), { recursive: true });
	fs.appendFileSync(file, objs.map((o) => JSON.stringify(o) + '\n').join(''));
	return readLines(file).length;
};
/** A name used as a file or folder name; anything else is refused. */
const safeName = (name) => {
	if (!/^[\w.-]+$/.test(name) || name === '.' || name === '..') throw new Fail(400, 'bad name: ' + name);
	return name;
};
const tokenDir = (token) => safeName(token || 'anonymous');
const hex = (n) => crypto.randomBytes(n).toString('hex');

// ---- body decoding ----
function parseMultipart(body, boundary) {
	const fields = {}, files = [];
	const delim = Buffer.from('--' + boundary);
	let start = body.indexOf(delim);
	while (start >= 0) {
		start += delim.length;
		if (body.slice(start, start + 2).toString() === '--') break;
		const next = body.indexOf(delim, start);
		if (next < 0) break;
		const part = body.slice(start + 2, next - 2); // skip CRLF after the delimiter and before the next
		const headEnd = part.indexOf('\r\n\r\n');
		const head = part.slice(0, headEnd).toString('utf8');
		const data = part.slice(headEnd + 4);
		const name = (/name="([^"]*)"/i.exec(head) || [])[1];
		const filename = (/filename="([^"]*)"/i.exec(head) || [])[1];
		const type = (/content-type:\s*([^\r\n]+)/i.exec(head) || [])[1];
		if (filename !== undefined) files.push({ name, filename, type: type || 'application/octet-stream', bytes: data });
		else fields[name] = data.toString('utf8');
		start = next;
	}
	return { fields, files };
}

function decodeBody(req, body) {
	if (body.length >= 2 && body[0] === 0x1f && body[1] === 0x8b) {
		try { body = zlib.gunzipSync(body); } catch (e) { throw new Fail(400, 'undecodable gzip body: ' + e.message); }
	}
	const type = req.headers['content-type'] || '';
	const boundary = /multipart\/form-data;.*boundary="?([^";]+)"?/i.exec(type);
	if (boundary) return Object.assign({ raw: null }, parseMultipart(body, boundary[1]));
	if (/application\/x-www-form-urlencoded/i.test(type)) {
		return { fields: Object.fromEntries(new URLSearchParams(body.toString('utf8'))), files: [], raw: null };
	}
	return { fields: {}, files: [], raw: body };
}

// ---- index: projects (apiKeys), builds (apiKey + appVersionCode), session counters ----
function register(apiKey, versionCode) {
	const index = readJson(p('index.json'), { projects: [], builds: [], sessions: {} });
	if (!index.projects.includes(apiKey)) index.projects.push(apiKey);
	const buildKey = apiKey + '|' + versionCode;
	if (!index.builds.includes(buildKey)) index.builds.push(buildKey);
	index.sessions[apiKey] = (index.sessions[apiKey] || 0) + 1;
	writeJson(p('index.json'), index);
	return { project: index.projects.indexOf(apiKey) + 1, build: index.builds.indexOf(buildKey) + 1,
		sessionId: String(index.sessions[apiKey]) };
}

/** (project, build) of a session, from its start.json; 0/0 for a session this store never started. */
function appOf(token) {
	const start = readJson(p(tokenDir(token), 'start.json'), null);
	const index = readJson(p('index.json'), { projects: [], builds: [] });
	if (!start) return { project: 0, build: 0 };
	const apiKey = start.apiKey || '';
	return { project: index.projects.indexOf(apiKey) + 1,
		build: index.builds.indexOf(apiKey + '|' + (start.appVersionCode || '')) + 1 };
}

const iconFile = (project) => {
	const dir = p('_apps', String(project));
	return fs.existsSync(dir) ? fs.readdirSync(dir).find((f) => f.startsWith('icon.')) : undefined;
};

// ---- methods ----
function start(req, f) {
	const token = hex(16);
	const apiKey = f.apiKey || '';
	const ids = register(apiKey, f.appVersionCode || '');
	const reply = { sessionToken: token, project: ids.project, build: ids.build,
		serverEndpoint: 'http://' + req.headers.host + '/services/', sessionId: ids.sessionId };
	const optionsByApp = readJson(optionsFile, {});
	const entry = optionsByApp[f.appToken] || optionsByApp[apiKey];
	if (entry && entry.options) reply.options = JSON.stringify(entry.options);
	if (!fs.existsSync(p('_apps', String(ids.project), 'build-' + ids.build + '.json'))) reply.requestBuildInfo = true;
	if (!iconFile(ids.project)) reply.requestAppIcon = true;
	if (f.sessionToken) reply.previousSessionToken = f.sessionToken;
	if (entry && entry.update) {
		reply.downloadKey = hex(16);
		reply.token = hex(16);
		reply.version = entry.update.version;
		if (entry.update.downloadUrl !== undefined) reply.downloadUrl = entry.update.downloadUrl;
	}
	writeJson(p(token, 'start.json'), f);
	return reply;
}

function uploadSession(m, f, raw) {
	let batch;
	try {
		batch = JSON.parse(f.data !== undefined ? f.data : raw.toString('utf8'));
	} catch (e) { throw new Fail(400, 'body is not JSON: ' + e.message); }
	if (!batch || !Array.isArray(batch.events)) throw new Fail(400, 'no "events" array');
	const token = f.sessionToken;
	const total = appendLines(p(tokenDir(token), 'events.jsonl'), batch.events);
	return { status: 'ok', method: m, sessionToken: token, received: batch.events.length, total };
}

function uploadImage(m, f, raw) {
	const dir = p(tokenDir(f.sessionToken), 'screens');
	fs.mkdirSync(dir, { recursive: true });
	const seq = safeName(f.seq || String(fs.readdirSync(dir).filter((x) => x.endsWith('.json')).length + 1));
	const ext = m === 'uploadImage' ? '.jpg' : '.bin';
	const bytes = raw || Buffer.alloc(0);
	fs.writeFileSync(path.join(dir, seq + ext), bytes);
	writeJson(path.join(dir, seq + '.json'), f);
	return { status: 'ok', bytes: bytes.length, seq, retry: f.retry === undefined ? null : f.retry };
}

function sendCrash(m, f) {
	let crash = f;
	if (f.sessionToken) {
		try { crash = JSON.parse(f.data); } catch (e) { throw new Fail(400, 'data is not JSON'); }
	}
	return { status: 'ok', crashes: appendLines(p(tokenDir(f.sessionToken), 'crashes.jsonl'), [crash]) };
}

function sendAppInfo(m, f, files) {
	let stored = 0;
	if (f.data !== undefined) {
		let identity;
		try { identity = JSON.parse(f.data); } catch (e) { throw new Fail(400, 'data is not JSON'); }
		writeJson(p(tokenDir(f.sessionToken), 'identity.json'), identity);
		stored++;
	}
	const app = appOf(f.sessionToken);
	if (f.activities !== undefined || f.permissions !== undefined) {
		const info = { activities: JSON.parse(f.activities || '[]'), permissions: JSON.parse(f.permissions || '[]') };
		writeJson(p('_apps', String(app.project), 'build-' + app.build + '.json'), info);
		stored += (f.activities !== undefined) + (f.permissions !== undefined);
	}
	const icon = files.find((x) => x.name === 'icon');
	if (icon) {
		const ext = /png/.test(icon.type) ? 'png' : path.extname(icon.filename).slice(1) || 'bin';
		fs.mkdirSync(p('_apps', String(app.project)), { recursive: true });
		fs.writeFileSync(p('_apps', String(app.project), 'icon.' + safeName(ext)), icon.bytes);
		stored++;
	}
	return { status: 'ok', method: m, stored };
}

/** sendFile, sendFeedback, sendAnonymousFeedback and every other method: n.json plus n-<part> files. */
function storeGeneric(m, f, files, raw) {
	const dir = p(tokenDir(f.sessionToken), m);
	fs.mkdirSync(dir, { recursive: true });
	const n = fs.readdirSync(dir).filter((x) => x.endsWith('.json')).length + 1;
	if (raw && raw.length) files = files.concat([{ name: 'body', filename: 'body', type: 'application/octet-stream', bytes: raw }]);
	const parts = files.map((x) => {
		const file = n + '-' + safeName(x.name.replace(/[^\w.-]/g, '_'));
		fs.writeFileSync(path.join(dir, file), x.bytes);
		return { name: x.name, filename: x.filename, type: x.type, bytes: x.bytes.length, file };
	});
	writeJson(path.join(dir, n + '.json'), { fields: f, files: parts });
	return { status: 'ok', method: m, stored: Object.keys(f).length + parts.length };
}

// ---- read-only inspection ----
function sessionDirs() {
	return fs.readdirSync(storeDir, { withFileTypes: true })
		.filter((d) => d.isDirectory() && !d.name.startsWith('_')).map((d) => d.name).sort();
}

function screensOf(token) {
	const dir = p(token, 'screens');
	if (!fs.existsSync(dir)) return [];
	return fs.readdirSync(dir).filter((x) => !x.endsWith('.json')).sort().map((file) => ({
		seq: path.basename(file, path.extname(file)), file, bytes: fs.statSync(path.join(dir, file)).size,
		params: readJson(path.join(dir, path.basename(file, path.extname(file)) + '.json'), {}) }));
}

function summary(token) {
	return { token, events: readLines(p(token, 'events.jsonl')).length, screens: screensOf(token).length,
		crashes: readLines(p(token, 'crashes.jsonl')).length };
}

function details(token) {
	if (!sessionDirs().includes(token)) throw new Fail(404, 'unknown session');
	const eventsByType = {};
	readLines(p(token, 'events.jsonl')).forEach((e) => { eventsByType[e.type] = (eventsByType[e.type] || 0) + 1; });
	const app = appOf(token);
	const icon = iconFile(app.project);
	return { token, start: readJson(p(token, 'start.json'), null), eventsByType, screens: screensOf(token),
		crashes: readLines(p(token, 'crashes.jsonl')),
		appInfo: Object.assign({ project: app.project, build: app.build },
			readJson(p('_apps', String(app.project), 'build-' + app.build + '.json'), {}),
			{ icon: icon ? { file: icon, bytes: fs.statSync(p('_apps', String(app.project), icon)).size } : null }),
		identity: readJson(p(token, 'identity.json'), null) };
}

// ---- server ----
function handle(req, body) {
	const u = new URL(req.url, 'http://127.0.0.1/');
	if (req.method === 'GET' && u.pathname === '/sessions') return { sessions: sessionDirs().map(summary) };
	if (req.method === 'GET' && u.pathname.startsWith('/sessions/')) {
		return details(safeName(decodeURIComponent(u.pathname.slice('/sessions/'.length))));
	}
	const { fields, files, raw } = decodeBody(req, body);
	// the method comes from the query, else from the form; the other fields are the request's
	const { method: m, ...f } = Object.assign(Object.fromEntries(u.searchParams), fields);
	if (!METHODS.includes(m)) throw new Fail(400, 'unknown method');
	switch (m) {
		case 'heartbeat': case 'sendStatus': return start(req, f);
		case 'uploadSession': return uploadSession(m, f, raw || Buffer.alloc(0));
		case 'uploadImage': case 'uploadBinary': return uploadImage(m, f, raw);
		case 'sendCrash': return sendCrash(m, f);
		case 'sendAppInfo': return sendAppInfo(m, f, files);
		default: return storeGeneric(m, f, files, raw);
	}
}

http.createServer((req, res) => {
	const chunks = [];
	req.on('data', (c) => chunks.push(c));
	req.on('end', () => {
		let code = 200, reply;
		try {
			reply = handle(req, Buffer.concat(chunks));
		} catch (e) {
			code = e instanceof Fail ? e.code : 500;
			reply = { status: 'fail', error: e.message };
		}
		const text = JSON.stringify(reply);
		res.writeHead(code, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text) });
		res.end(text);
	});
}).listen(Number(port), '127.0.0.1', () => console.log('listening on http://127.0.0.1:' + port + '/'));
