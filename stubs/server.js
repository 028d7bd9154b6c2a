// Stand-in for the two servers the app calls, which can't be reached here: one HTTPS server on
// this machine (port 443) that answers for api.aladhan.com, whose monthly prayer calendar it
// computes with the npm package adhan, and for quran-azeem.pages.dev, the release channel, whose
// latest.json it works out from the APK it serves. Started by stubs/start (see README):
//   node stubs/server.js <folder with cert.pem, key.pem and the APK>
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const adhan = require('adhan');

const folder = process.argv[2];
const apkName = fs.readdirSync(folder).find((name) => /^Al-Quran-Al-Azeem-.*\.apk$/.test(name));
const apk = fs.readFileSync(path.join(folder, apkName));
const badging = execFileSync('aapt', ['dump', 'badging', path.join(folder, apkName)]).toString();
const field = (pattern) => badging.match(pattern)[1];
const release = {
  schemaVersion: 1,
  applicationId: field(/package: name='([^']+)'/),
  versionCode: Number(field(/versionCode='(\d+)'/)),
  versionName: field(/versionName='([^']+)'/),
  minSdk: Number(field(/sdkVersion:'(\d+)'/)),
  apk: apkName,
  bytes: apk.length,
  sha256: crypto.createHash('sha256').update(apk).digest('hex'),
  notes: ['إصلاحات وتحسينات.'],
};

// The calendar's method ids and the adhan parameters for each.
function parameters(method) {
  const methods = adhan.CalculationMethod;
  const known = { 1: methods.Karachi, 2: methods.NorthAmerica, 3: methods.MuslimWorldLeague, 4: methods.UmmAlQura,
    5: methods.Egyptian, 15: methods.MoonsightingCommittee };
  if (known[method]) return known[method]();
  if (method !== 23) return null;
  const jordan = methods.Other(); // Ministry of Awqaf, Jordan
  jordan.fajrAngle = 18; jordan.ishaAngle = 18; jordan.methodAdjustments.maghrib = 5;
  return jordan;
}

// A time as ISO 8601 in the asked zone, e.g. 2026-12-01T05:12:00+03:00.
function iso(time, zone) {
  const parts = {};
  new Intl.DateTimeFormat('en-US', { timeZone: zone, hourCycle: 'h23', year: 'numeric', month: '2-digit', day: '2-digit',
    hour: '2-digit', minute: '2-digit', second: '2-digit', timeZoneName: 'longOffset' })
    .formatToParts(time).forEach((part) => { parts[part.type] = part.value; });
  const offset = parts.timeZoneName === 'GMT' ? '+00:00' : parts.timeZoneName.slice(3);
  return `${parts.year}-${parts.month}-${parts.day}T${parts.hour}:${parts.minute}:${parts.second}${offset}`;
}

function calendar(year, month, query) {
  const latitude = Number(query.get('latitude')), longitude = Number(query.get('longitude'));
  const method = Number(query.get('method')), school = Number(query.get('school')), zone = query.get('timezonestring');
  const params = parameters(method);
  if (!params || !Number.isFinite(latitude) || !Number.isFinite(longitude) || !(month >= 1 && month <= 12)) return null;
  params.madhab = school === 1 ? adhan.Madhab.Hanafi : adhan.Madhab.Shafi;
  const coordinates = new adhan.Coordinates(latitude, longitude);
  const data = [];
  for (let day = 1; day <= new Date(Date.UTC(year, month, 0)).getUTCDate(); day++) {
    const times = new adhan.PrayerTimes(coordinates, new Date(year, month - 1, day), params);
    const timings = {};
    for (const name of ['Fajr', 'Sunrise', 'Dhuhr', 'Asr', 'Maghrib', 'Isha']) timings[name] = iso(times[name.toLowerCase()], zone);
    const date = new Date(Date.UTC(year, month - 1, day));
    data.push({
      timings,
      date: {
        readable: date.toLocaleDateString('en-GB', { timeZone: 'UTC', day: '2-digit', month: 'short', year: 'numeric' }),
        gregorian: { date: `${String(day).padStart(2, '0')}-${String(month).padStart(2, '0')}-${year}` },
      },
      meta: { latitude, longitude, timezone: zone, method: { id: method }, school: school === 1 ? 'HANAFI' : 'STANDARD' },
    });
  }
  return { code: 200, status: 'OK', data };
}

function answer(request, response) {
  const url = new URL(request.url, `https://${request.headers.host}`);
  const send = (status, type, body) => { response.writeHead(status, { 'Content-Type': type }); response.end(body); };
  const json = (value) => send(200, 'application/json', JSON.stringify(value));
  const month = url.pathname.match(/^\/v1\/calendar\/(\d+)\/(\d+)$/);
  if (url.hostname === 'api.aladhan.com' && month) {
    const body = calendar(Number(month[1]), Number(month[2]), url.searchParams);
    return body ? json(body) : send(400, 'application/json', JSON.stringify({ code: 400, status: 'Bad Request' }));
  }
  if (url.hostname === 'quran-azeem.pages.dev') {
    if (url.pathname === '/latest.json') return json(release);
    if (url.pathname === `/${release.apk}`) return send(200, 'application/vnd.android.package-archive', apk);
    if (url.pathname === `/download-${release.versionName}.html`)
      return send(200, 'text/html; charset=utf-8', `<!doctype html><html lang="ar" dir="rtl"><meta charset="utf-8">`
        + `<title>تنزيل ${release.versionName}</title><a href="${release.apk}">تنزيل القرآن العظيم ${release.versionName}</a></html>`);
  }
  send(404, 'text/plain', 'not found');
}

https.createServer({ key: fs.readFileSync(path.join(folder, 'key.pem')), cert: fs.readFileSync(path.join(folder, 'cert.pem')) }, answer)
  .listen(443, '127.0.0.1', () => console.log(`stand-in: ${release.apk} (versionCode ${release.versionCode}) on https://127.0.0.1:443`));
