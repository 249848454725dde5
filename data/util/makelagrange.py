#!/usr/bin/env python3
"""Writes the sample input of util.Lagrange, lagrange.inp: the keyword data with the 39600 numbers
of an angle/energy tally, records of 11 values (lower cosine of the bin at offset 4, count at
offset 7, the rest 0), angle fastest (36 bins from -1 to 1), then side (2), energy (25 bins of
0.5 MeV), then particle (neutron, photon); made-up counts 1000 (1 + mu) exp(-E/2 MeV).
Run:  python3 data/util/makelagrange.py > lagrange.inp"""
import math

print("! Lagrange sample tally (made by data/util/makelagrange.py)")
print("data =")
for p in range(2):
    for e in range(25):
        for s in range(2):
            for a in range(36):
                mu = -1 + a / 18
                count = 1000 * (1 + mu + 1 / 36) * math.exp(-e * 0.25) / (1 + p)
                print("0 0 0 0 %.5f 0 0 %.3f 0 0 0" % (mu, count))
