#!/usr/bin/env python3
"""Writes the sample input of util.Subgroup: 101 AMPX working libraries u235_000.wrk ... u235_100.wrk,
as SCALE would leave them for U-235 at 101 background cross sections, into the folder given
(default: the current one).  Each holds one nuclide, U-235 of zone 1 (id 1092235), in 20 neutron
groups (and one photon group); the total cross section of groups 15-20 rises with the file index i (x = i/100) as
sigma = base + 20 (1 - (1 - x)^2), made-up values.  Uses data/tools/makelibs.py.
Run:  python3 data/util/makewrks.py [folder]"""
import os
import sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "tools"))
import makelibs

IGM = 20
BOUNDS = [20.0 * 10 ** (-g * 0.55) for g in range(IGM + 1)]   # MeV, 20 down to about 2.8e-10
BASE = [6 + 0.5 * g for g in range(IGM)]

folder = sys.argv[1] if len(sys.argv) > 1 else "."
for i in range(101):
    x = i / 100
    total = [BASE[g] + (20 * (1 - (1 - x) ** 2) if g >= 14 else 0) for g in range(IGM)]
    scat = [[0.5 * (total + [0.1])[g] if h == g else 0.0 for h in range(IGM + 1)] for g in range(IGM + 1)]
    lib = {"title": "U-235 at background %d of 100" % i, "igm": IGM, "ipm": 1, "L": 0,
           "neutron": BOUNDS, "photon": [14.0, 0.01],
           "nuclides": [{"id": 1092235, "name": "u-235", "desc": "uranium-235 zone 1",
                         "mt": {1: total, 501: [0.1]}, "scat": [scat]}]}
    makelibs.write_ampx(lib, os.path.join(folder, "u235_%03d.wrk" % i))
