#!/usr/bin/env python3
"""Writes ft02f001, the AMPX working library that a SCALE run of OktocXS.in (bare.inp) would
leave: macroscopic 2-group neutron data of the mixtures, ids = mixture numbers, in the format
that Neptune.data.AMPXLibrary reads (Fortran sequential records, little-endian, 4-byte words).
Run from data/oktoc:  python3 make_libraries.py
The numbers are made-up teaching values, not evaluated data.  (The microscopic coupled library
the "=oktoc" samples use is data/AMPX/sample.wrk, made by data/tools/makelibs.py; its "mix" mode
gives coupled 4+3-group mixtures, on which the adjoint Oktoc01 does not settle.)"""
import struct

BOUNDS = [2.0e7, 0.625, 1.0e-5]          # eV, high to low
IGM = len(BOUNDS) - 1


def record(f, payload):
    f.write(struct.pack('<i', len(payload)) + payload + struct.pack('<i', len(payload)))


def words(fmt, *values):
    return struct.pack('<' + fmt, *values)


def text(s, n):
    return s.ljust(4 * n)[:4 * n].encode('ascii')


def nuclide(nucid, name, total, scat, fission=None, nubar=None, chi=None, L=1):
    """scat[g][g'] = P0 transfer from group g to g' (the higher moments are 0, isotropic)."""
    reactions = [(1, total)]
    if fission:
        reactions += [(18, fission), (452, nubar), (1018, chi)]
    return dict(id=nucid, name=name, reactions=reactions, scat=scat, L=L)


def directory(n):
    d = text(n['name'] + ' made-up 2-group data', 18)
    w = [0] * 30                       # words 19..48
    w[0] = n['id']                     # 19 id
    w[4] = 1                           # 23 scattering matrices present
    w[5] = n['L']                      # 24 Legendre order
    w[9] = len(n['reactions'])         # 28 neutron 1-D reactions
    return d + words('30i', *w[:30]) + text(n['name'], 1) + words('i', 0)


def scattering(n, l):
    body = b''
    for sink in range(IGM):
        body += words('i', IGM * 1000000 + 1 * 1000 + sink + 1)
        for g in range(IGM - 1, -1, -1):
            body += words('f', n['scat'][g][sink] if l == 0 else 0.0)
    return words('i', len(body) // 4) + body


def write(fileName, title, nuclides):
    with open(fileName, 'wb') as f:
        record(f, words('10i', 1, len(nuclides), IGM, IGM, 1, 0, 0, 0, 0, 0))   # IFTG: group 2 of 2 is thermal
        record(f, text(title, 100))
        record(f, words('%df' % (2 * IGM + 2), *BOUNDS, *[0.0] * (IGM + 1)))
        record(f, b''.join(directory(n) for n in nuclides))
        for n in nuclides:
            record(f, directory(n))
            one = b''
            for mt, values in n['reactions']:
                one += words('f', float(mt)) + words('%df' % IGM, *values)
            record(f, one)
            for l in range(n['L'] + 1):
                record(f, scattering(n, l))


# Mixture 1: highly enriched uranium metal; mixture 2: water.
write('ft02f001', 'OktocXS working library, mixtures of bare.inp', [
    nuclide(1, 'mix1', [0.30, 0.60], [[0.22, 0.01], [0.0, 0.30]],
            [0.06, 0.25], [2.60, 2.43], [1.0, 0.0]),
    nuclide(2, 'mix2', [0.25, 1.50], [[0.20, 0.049], [0.0, 1.48]]),
])
