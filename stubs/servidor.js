// Replacement of the company's API and socket server, for the app's start and for tries by hand;
// it is not the company's server. Its data (drivers, users' debts and balances) is read from
// datos.json at start and changed in memory only.
//   node stubs/servidor.js [port]     (default 8089, the port of the app's default URLs)
// HTTP: form-encoded POSTs, as the app's ApiKtaxi sends them. Socket: ws://localhost:PORT/socket,
// each message printed and relayed to every other connected client.
const http = require('http');
const fs = require('fs');
const path = require('path');
const querystring = require('querystring');
const { WebSocketServer } = require('ws');

const puerto = Number(process.argv[2] || 8089);
const datos = JSON.parse(fs.readFileSync(path.join(__dirname, 'datos.json'), 'utf8'));
const rastreos = [];

const conductorValido = (id, clave) => datos.conductores.some(c => c.idConductor === Number(id) && c.clave === clave);
const buscarUsuario = id => datos.usuarios.find(u => u.idUsuario === Number(id));
const noAutorizado = [403, { estado: -1, mensaje: 'Conductor no autorizado' }];
const sinUsuario = [404, { estado: -1, mensaje: 'Usuario no encontrado' }];

const rutas = {
  '/rastreo/cercano': f => {
    if (!conductorValido(f.idConductor, f.clave)) return noAutorizado;
    const numeros = ['idConductor', 'idUsuario', 'cantidad', 'indice', 'idCarrera', 'paraderoIndice', 'idTipoMensaje', 'lat', 'lon', 'accu'];
    const rastreo = { fecha: Date.now() };
    numeros.forEach(n => { rastreo[n] = Number(f[n]); });
    rastreos.push(rastreo);
    return [200, { estado: 1, mensaje: 'Rastreo registrado' }];
  },
  '/rastreo/cercano/tiempo': f => {
    if (!conductorValido(f.idConductor, f.claveConductor)) return noAutorizado;
    const propios = rastreos.filter(r => r.idConductor === Number(f.idConductor)
      && r.idCarrera === Number(f.idCarrera) && r.idUsuario === Number(f.idUsuario));
    if (propios.length === 0) return [200, { estado: 0, mensaje: 'Sin rastreo cercano' }];
    const primero = propios[0];
    const ultimo = propios[propios.length - 1];
    return [200, {
      estado: 1,
      inicio: new Date(primero.fecha).toISOString(),
      tiempo: Math.round((Date.now() - primero.fecha) / 1000),
      reportes: propios.length,
      ultimo: { lat: ultimo.lat, lon: ultimo.lon, indice: ultimo.indice, paraderoIndice: ultimo.paraderoIndice }
    }];
  },
  '/usuario/deuda': f => {
    const usuario = buscarUsuario(f.idUsuario);
    if (!usuario) return sinUsuario;
    const deudas = usuario.deudas.filter(d => !d.pagada)
      .map(d => ({ idDeuda: d.idDeuda, valor: d.valor, descripcion: d.descripcion }));
    return [200, { estado: 1, deudas }];
  },
  '/usuario/saldo': f => {
    const usuario = buscarUsuario(f.idUsuario);
    return usuario ? [200, { estado: 1, saldo: usuario.saldo }] : sinUsuario;
  },
  '/usuario/deuda/pagar': f => {
    const usuario = buscarUsuario(f.idUsuario);
    if (!usuario) return sinUsuario;
    const deuda = usuario.deudas.find(d => d.idDeuda === Number(f.idDeuda));
    if (!deuda) return [200, { estado: 0, mensaje: 'La deuda no es de este usuario' }];
    if (deuda.pagada) return [200, { estado: 0, mensaje: 'La deuda ya está pagada' }];
    if (usuario.saldo < deuda.valor) return [200, { estado: 0, mensaje: 'Saldo insuficiente' }];
    deuda.pagada = true;
    usuario.saldo = Math.round((usuario.saldo - deuda.valor) * 100) / 100;
    return [200, { estado: 1, mensaje: 'Deuda pagada' }];
  }
};

const servidor = http.createServer((req, res) => {
  let cuerpo = '';
  req.on('data', parte => { cuerpo += parte; });
  req.on('end', () => {
    const ruta = rutas[req.url.split('?')[0]];
    const [codigo, respuesta] = req.method === 'POST' && ruta
      ? ruta(querystring.parse(cuerpo))
      : [404, { estado: -1, mensaje: 'Ruta no encontrada' }];
    console.log(`${req.method} ${req.url} -> ${codigo}`);
    res.writeHead(codigo, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(respuesta));
  });
});

const sockets = new WebSocketServer({ server: servidor, path: '/socket' });
sockets.on('connection', cliente => {
  console.log('socket: cliente conectado');
  cliente.on('message', mensaje => {
    const texto = mensaje.toString();
    console.log('socket:', texto);
    sockets.clients.forEach(otro => {
      if (otro !== cliente && otro.readyState === otro.OPEN) otro.send(texto);
    });
  });
});

servidor.listen(puerto, () => console.log(`servidor de reemplazo en http://localhost:${puerto}`));
