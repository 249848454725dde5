#!/usr/bin/env python3
"""Writes the small AMPX working libraries shipped for the oktoc samples (the format that
Neptune.data.AMPXLibrary reads: Fortran sequential records, little-endian, 4-byte words).
Run from data/oktoc:  python3 make_libraries.py
  ft02f001    macroscopic 2-group data of the mixtures of bare.inp (ids = mixture numbers),
              as a SCALE run of OktocXS.in would leave it
  micro.ampx  microscopic 2-group data (ids = ZA) for the "=oktoc" decks
The numbers are made-up teaching values, not evaluated data."""
import struct

BOUNDS = [2.0e7, 0.625, 1.0e-5]          # eV, high to low
IGM = len(BOUNDS) - 1
PHOTON_BOUNDS = [1.0e7, 1.0e4]           # one photon group (micro.ampx only)


def record(f, payload):
    f.write(struct.pack('<i', len(payload)) + payload + struct.pack('<i', len(payload)))


def words(fmt, *values):
    return struct.pack('<' + fmt, *values)


def text(s, n):
    return s.ljust(4 * n)[:4 * n].encode('ascii')


def nuclide(nucid, name, total, scat, fission=None, nubar=None, chi=None, photon=None, L=1):
    """scat[g][g'] = P0 transfer from group g to g' over the neutron then photon groups (the
    higher moments are 0, isotropic); photon = total photon cross section (MT 501)."""
    reactions = [(1, total)]
    if fission:
        reactions += [(18, fission), (452, nubar), (1018, chi)]
    return dict(id=nucid, name=name, reactions=reactions, scat=scat, L=L,
                photon=[(501, photon)] if photon else [])


def directory(n):
    d = text(n['name'] + ' made-up 2-group data', 18)
    w = [0] * 30                       # words 19..48
    w[0] = n['id']                     # 19 id
    w[4] = 1                           # 23 scattering matrices present
    w[5] = n['L']                      # 24 Legendre order
    w[9] = len(n['reactions'])         # 28 neutron 1-D reactions
    w[22] = len(n['photon'])           # 41 photon 1-D reactions
    return d + words('30i', *w[:30]) + text(n['name'], 1) + words('i', 0)


def scattering(n, l, ngm):
    body = b''
    for sink in range(ngm):
        body += words('i', ngm * 1000000 + 1 * 1000 + sink + 1)
        for g in range(ngm - 1, -1, -1):
            body += words('f', n['scat'][g][sink] if l == 0 else 0.0)
    return words('i', len(body) // 4) + body


def write(fileName, title, nuclides, ipm=0):
    with open(fileName, 'wb') as f:
        record(f, words('10i', 1, len(nuclides), IGM, 0, 1, ipm, 0, 0, 0, 0))
        record(f, text(title, 100))
        record(f, words('%df' % (2 * IGM + 2), *BOUNDS, *[0.0] * (IGM + 1)))
        if ipm:
            record(f, words('%df' % (2 * ipm + 2), *PHOTON_BOUNDS, *[0.0] * (ipm + 1)))
        record(f, b''.join(directory(n) for n in nuclides))
        for n in nuclides:
            record(f, directory(n))
            one = b''
            for mt, values in n['reactions']:
                one += words('f', float(mt)) + words('%df' % IGM, *values)
            record(f, one)
            if n['photon']:
                record(f, b''.join(words('f', float(mt)) + words('%df' % ipm, *values)
                                   for mt, values in n['photon']))
            for l in range(n['L'] + 1):
                record(f, scattering(n, l, IGM + ipm))


# Mixture 1: highly enriched uranium metal; mixture 2: water.
write('ft02f001', 'OktocXS working library, mixtures of bare.inp', [
    nuclide(1, 'mix1', [0.30, 0.60], [[0.22, 0.01], [0.0, 0.30]],
            [0.06, 0.25], [2.60, 2.43], [1.0, 0.0]),
    nuclide(2, 'mix2', [0.25, 1.50], [[0.20, 0.049], [0.0, 1.48]]),
])

# Microscopic cross sections in barns, 2 neutron groups and 1 photon group (capture gammas).
write('micro.ampx', 'microscopic 2+1-group data for the =oktoc samples', [
    nuclide(94239, 'pu9', [7.4, 800.0], [[4.5, 0.02, 0.9], [0.0, 10.0, 40.0], [0.0, 0.0, 20.0]],
            [1.80, 750.0], [3.0, 2.88], [1.0, 0.0], photon=[40.0]),
    nuclide(1001, 'h1', [4.0, 30.0], [[1.3, 2.68, 0.0], [0.0, 29.67, 0.33], [0.0, 0.0, 0.2]],
            photon=[0.2]),
    nuclide(8016, 'o16', [3.5, 3.9], [[3.3, 0.2, 0.0], [0.0, 3.9, 0.0], [0.0, 0.0, 1.5]],
            photon=[1.6]),
], ipm=1)
