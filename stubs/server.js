// Stand-in for the game server, which is not part of this project: a plain socket.io server on
// loopback that plays the protocol MainActivity implies, with matches by code and players by usr.
// Every message, each way, is one JSON object sent as a string (send / the 'message' event).
// Settings, from the environment: PORT (8080; 0 takes a free one), VERSION (the version it answers,
// "0.34"; "MNT" for maintenance), QUESTION_MS (time to answer, 15000), PAUSE_MS (2000, the pause
// before a question opens and after its answer shows).
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const VERSION = process.env.VERSION || '0.34';
const QUESTION_MS = Number(process.env.QUESTION_MS || 15000);
const PAUSE_MS = Number(process.env.PAUSE_MS || 2000);
const questions = JSON.parse(fs.readFileSync(path.join(__dirname, 'questions.json'), 'utf8'));
const image = fs.readFileSync(path.join(__dirname, 'image.png'));
const matches = new Map();
let base = '';

const httpServer = http.createServer((req, res) => {
  if (req.url === '/image.png') res.writeHead(200, { 'Content-Type': 'image/png' }).end(image);
  else res.writeHead(404).end();
});
const io = new Server(httpServer, { allowEIO3: true });

function send(socket, msg) {
  socket.send(JSON.stringify(msg));
}

function stream(match) {
  const mus = {};
  for (const [usr, p] of match.players) mus[usr] = { una: p.una, score: p.score, qsco: p.qsco, host: p.host, away: p.away };
  const msg = { ctx: 'MATCH', act: 'STREAM', mid: match.mid, msts: match.msts, qnum: questions.length, mus };
  if (match.msts >= 3 && match.msts <= 5) {
    const q = questions[match.qi];
    msg.qst = { qtxt: q.qtxt, qsco: String(q.qsco), qcat: q.qcat, qimg: q.qimg ? base + q.qimg : '' };
    q.answers.forEach((atxt, i) => { msg.qst['ans' + (i + 1)] = { atxt, akey: 'k' + i }; });
    if (match.msts === 4) msg.mtim = QUESTION_MS;
    if (match.msts === 5) msg.qst.qkey = 'k' + q.right;
  }
  for (const p of match.players.values()) if (!p.away) send(p.socket, msg);
}

function setState(match, msts) {
  match.msts = msts;
  stream(match);
}

function nextQuestion(match) {
  match.qi++;
  for (const p of match.players.values()) p.answer = null;
  setState(match, 3);
  match.timer = setTimeout(() => {
    setState(match, 4);
    match.timer = setTimeout(() => closeQuestion(match), QUESTION_MS);
  }, PAUSE_MS);
}

// A right answer earns the question's points, a wrong one costs them, no answer scores 0.
function closeQuestion(match) {
  clearTimeout(match.timer);
  const q = questions[match.qi];
  for (const p of match.players.values()) {
    p.qsco = p.answer === null ? 0 : p.answer === 'k' + q.right ? q.qsco : -q.qsco;
    p.score += p.qsco;
  }
  setState(match, 5);
  match.timer = setTimeout(() => setState(match, match.qi + 1 < questions.length ? 7 : 8), PAUSE_MS);
}

io.on('connection', (socket) => {
  let usr = null, una = null, current = null;

  function join(match, host) {
    const p = match.players.get(usr) || { una, score: 0, qsco: 0, host, answer: null };
    Object.assign(p, { socket, away: false });
    match.players.set(usr, p);
    current = match;
    send(socket, { ctx: 'LOBBY', act: host ? 'MCREATE' : 'MJOIN', mid: match.mid, sts: 3 });
    stream(match);
  }

  send(socket, { ctx: 'LOBBY', act: 'CONNECTION', sts: 1, sid: socket.id });
  socket.on('message', (data) => {
    console.log('IN ' + data.trim());
    const msg = JSON.parse(data);
    const p = current && current.players.get(usr);
    switch (msg.act) {
      case 'HANDSHAKE':
        if (msg.ver === VERSION) { usr = msg.usr; una = msg.una; }
        send(socket, { ctx: 'LOBBY', act: 'HANDSHAKE', usr: msg.usr, sts: msg.ver === VERSION ? 2 : 1, ver: VERSION });
        break;
      case 'MCREATE': {
        let mid;
        do mid = Math.random().toString(36).slice(2, 7).toUpperCase(); while (mid.length < 5 || matches.has(mid));
        matches.set(mid, { mid, players: new Map(), msts: 1, qi: -1, timer: null });
        join(matches.get(mid), true);
        break;
      }
      case 'MJOIN':
        if (matches.has(msg.mid)) join(matches.get(msg.mid), false);
        else send(socket, { ctx: 'LOBBY', act: 'MREM', sub: 'MJOIN_FAIL', sts: 2 });
        break;
      case 'MREM':
        if (current) { current.players.delete(usr); stream(current); current = null; }
        send(socket, { ctx: 'LOBBY', act: 'MREM', sts: 2 });
        break;
      case 'MACT':
        if (!p) break;
        if (msg.sub === 'ENT' && p.host && current.msts === 1) setState(current, 2);
        else if (msg.sub === 'ENT' && p.host && (current.msts === 2 || current.msts === 7)) nextQuestion(current);
        if (msg.sub === 'ANS' && current.msts === 4 && p.answer === null) {
          p.answer = msg.val;
          if ([...current.players.values()].every((o) => o.away || o.answer !== null)) closeQuestion(current);
        }
        if (msg.sub === 'NEW' && p.host && current.msts === 8) {
          current.qi = -1;
          for (const o of current.players.values()) { o.score = 0; o.qsco = 0; }
          setState(current, 1);
        }
        break;
    }
  });
  socket.on('disconnect', () => {
    const p = current && current.players.get(usr);
    if (p && p.socket === socket) { p.away = true; stream(current); }
  });
});

httpServer.listen(Number(process.env.PORT || 8080), '127.0.0.1', () => {
  base = 'http://127.0.0.1:' + httpServer.address().port + '/';
  console.log('listening on ' + httpServer.address().port);
});
