#!/usr/bin/env python3
"""Makes the small sample multigroup libraries shipped under data/ (see README, ### data).

  makelibs.py hilo  DIR           writes DIR/asc.modified (HiLo text library) and DIR/hilo2k.dat
  makelibs.py mix   TEXT OUT  M ZA N [ZA N ...] / M ZA N ...
                                  writes a HiLo text library of macroscopic mixtures (id = mixture
                                  number M, N in atoms/b-cm), as the SCALE mixing step does
  makelibs.py ampx  TEXT OUT      converts a HiLo text library to an AMPX working library (binary)
  makelibs.py mcnp  TEXT OUT [ID ...]   converts the neutron part of a HiLo text library (or of
                                  the nuclides listed) to MCNP multigroup tables (ACE type 1 text)

The numbers are rough round values chosen to behave like real data (totals above the scattering,
realizable Legendre moments), not evaluated data.
"""
import math
import struct
import sys

# Groups, MeV, high to low.  Neutron group 4 is thermal.
NEUTRON = [20.0, 1.0, 1.0e-2, 1.0e-6, 1.0e-11]
PHOTON = [14.0, 1.0, 0.1, 0.01]
L = 3
IGM, IPM = len(NEUTRON) - 1, len(PHOTON) - 1
NGM = IGM + IPM

# id, name, description, A, Z, neutron total (b) by group, capture by group, inelastic fraction of
# group-1 scattering, photon mass attenuation (cm2/g) at 3, 0.3 and 0.03 MeV,
# fission (b), nubar, chi by group, or None
NUCLIDES = [
    (1001, "h-1", "hydrogen-1", 1.008, 1, [2.6, 8.5, 20.0, 30.0], [0, 1e-4, 1e-3, 0.33], 0.0,
     [0.0691, 0.2089, 0.3570], None),
    (6000, "c", "carbon", 12.011, 6, [1.8, 3.5, 4.7, 4.9], [1e-4, 1e-4, 1e-3, 0.0035], 0.15,
     [0.0356, 0.1031, 0.2562], None),
    (7014, "n-14", "nitrogen-14", 14.007, 7, [1.6, 4.0, 10.0, 11.9], [0.05, 0.02, 0.2, 1.9], 0.15,
     [0.0357, 0.1032, 0.2780], None),
    (8016, "o-16", "oxygen-16", 15.995, 8, [1.5, 3.7, 3.8, 3.8], [0.02, 1e-4, 1e-4, 2e-4], 0.15,
     [0.0357, 0.1069, 0.3006], None),
    (13027, "al-27", "aluminium-27", 26.98, 13, [1.8, 3.0, 1.5, 1.7], [0.01, 0.003, 0.02, 0.23], 0.2,
     [0.0361, 0.1042, 1.128], None),
    (14000, "si", "silicon", 28.086, 14, [1.9, 3.5, 2.2, 2.4], [0.01, 0.002, 0.02, 0.17], 0.2,
     [0.0365, 0.1082, 1.436], None),
    (20000, "ca", "calcium", 40.078, 20, [1.8, 3.0, 3.0, 3.4], [0.01, 0.005, 0.04, 0.43], 0.2,
     [0.0383, 0.1100, 4.0], None),
    (26000, "fe", "iron", 55.845, 26, [3.0, 3.5, 11.0, 14.0], [0.005, 0.01, 0.2, 2.6], 0.35,
     [0.0360, 0.1060, 8.176], None),
    (82000, "pb", "lead", 207.2, 82, [5.5, 6.0, 11.3, 11.4], [0.005, 0.01, 0.05, 0.17], 0.3,
     [0.0410, 0.4032, 30.32], None),
    (92235, "u-235", "uranium-235", 235.04, 92, [6.5, 9.0, 40.0, 700.0], [0.05, 0.3, 12.0, 90.0], 0.4,
     [0.0433, 0.5500, 45.0], ([1.2, 1.4, 15.0, 500.0], [2.7, 2.45, 2.43, 2.43], [0.75, 0.25, 0, 0])),
    (92238, "u-238", "uranium-238", 238.05, 92, [7.0, 9.5, 15.0, 12.0], [0.03, 0.15, 1.0, 2.7], 0.4,
     [0.0433, 0.5500, 45.0], ([0.5, 0, 0, 0], [2.8, 2.5, 2.5, 2.5], [0.75, 0.25, 0, 0])),
]
# flux-to-dose factors, mrem/h per particle/cm2/s, neutron groups then photon groups
DETECTOR = [1.4e-1, 2.0e-2, 4.0e-3, 3.7e-3, 3.8e-3, 5.8e-4, 1.0e-4]
PHOTON_MEV = [3.0, 0.3, 0.03]


def klein_nishina(e):
    """Compton cross section per electron (b) at e MeV."""
    k = e / 0.511
    r = 0.0794  # r_e^2 in b
    a = (1 + k) / k ** 2 * (2 * (1 + k) / (1 + 2 * k) - math.log(1 + 2 * k) / k)
    return 2 * math.pi * r * (a + math.log(1 + 2 * k) / (2 * k) - (1 + 3 * k) / (1 + 2 * k) ** 2)


def nuclide(n):
    """Returns the reactions {mt: values} and the scattering [l][from][to] of one nuclide."""
    za, name, desc, a, z, tot, cap, inel, mu, fis = n
    fission = fis[0] if fis else [0] * IGM
    mts = {1: tot}
    if fis:
        mts.update({18: fis[0], 452: fis[1], 1018: fis[2]})
    scat = [[[0.0] * NGM for _ in range(NGM)] for _ in range(L + 1)]
    alpha = ((a - 1) / (a + 1)) ** 2
    xi = 1.0 if a < 1.5 else 1 + alpha * math.log(alpha) / (1 - alpha)
    mubar = 2 / (3 * a)
    for g in range(IGM):
        s = tot[g] - cap[g] - fission[g]
        width = math.log(NEUTRON[g] / NEUTRON[g + 1])
        out = 0.0 if g == IGM - 1 else min(1.0, xi / width + (inel if g == 0 else 0))
        for l in range(L + 1):
            f = (2 * l + 1) * mubar ** l
            scat[l][g][g] = f * s * (1 - out)
            if out:
                scat[l][g][g + 1] = f * s * out
        # capture gammas: high energy from light nuclides, split for heavy ones
        high = 1.0 if z < 20 else 0.6
        scat[0][g][IGM] += cap[g] * high
        scat[0][g][IGM + 1] += cap[g] * (1 - high) * 2
        if g == 0 and inel:   # inelastic gammas below 1 MeV
            scat[0][g][IGM + 1] += s * inel * 0.8
    gtot = []
    for p in range(IPM):
        t = mu[p] * a / 0.6022
        gtot.append(t)
        compton = min(t, z * klein_nishina(PHOTON_MEV[p]))
        down = [[0.5, 0.45, 0.05], [0, 0.9, 0.1], [0, 0, 1.0]][p]
        g = [0.5, 0.3, 0.1][p]
        for q in range(IPM):
            for l in range(L + 1):
                scat[l][IGM + p][IGM + q] = (2 * l + 1) * g ** l * compton * down[q]
    mts[501] = gtot
    return mts, scat


def fmt(v):
    return "0" if v == 0 else "%.5g" % v


def write_hilo(d):
    with open(d + "/asc.modified", "w") as f:
        f.write("! HiLo text library (see README, ### data); made by data/tools/makelibs.py hilo\n")
        f.write("title Neptune sample coupled library, 4 neutron and 3 photon groups, P3, rough values\n")
        f.write("groups %d %d %d\n" % (IGM, IPM, L))
        f.write("neutron " + " ".join(fmt(e) for e in NEUTRON) + "   ! MeV\n")
        f.write("photon  " + " ".join(fmt(e) for e in PHOTON) + "\n")
        for n in NUCLIDES:
            mts, scat = nuclide(n)
            f.write("nuclide %d %s %s\n" % (n[0], n[1], n[2]))
            for mt, v in mts.items():
                f.write("mt %d " % mt + " ".join(fmt(x) for x in v) + "\n")
            for l in range(L + 1):
                f.write("scatter %d\n" % l)
                for row in scat[l]:
                    f.write("  " + " ".join(fmt(x) for x in row) + "\n")
    with open(d + "/hilo2k.dat", "w") as f:
        f.write("! flux-to-dose factors, mrem/h per particle/cm2/s, neutron groups then photon groups\n")
        f.write("detector = " + " ".join(fmt(x) for x in DETECTOR) + "\n")


def read_hilo(path):
    """Reads a HiLo text library as HiLoLibrary does."""
    toks = []
    for line in open(path):
        line = line.split("!")[0].split()
        if line:
            toks.append(line)
    lib = {"nuclides": []}
    words = []
    i = 0
    while i < len(toks):
        line = toks[i]
        i += 1
        k, rest = line[0].lower(), line[1:]
        if k == "title":
            lib["title"] = " ".join(rest)
            continue
        if k == "nuclide":
            nuc = {"id": int(rest[0]), "name": rest[1], "desc": " ".join(rest[2:]), "mt": {}, "scat": []}
            lib["nuclides"].append(nuc)
            continue
        words = rest

        def take(n):
            nonlocal i, words
            out = []
            while len(out) < n:
                if not words:
                    words = toks[i]
                    i += 1
                out.append(float(words.pop(0)))
            return out
        if k == "groups":
            lib["igm"], lib["ipm"], lib["L"] = [int(x) for x in take(3)]
            ngm = lib["igm"] + lib["ipm"]
        elif k == "neutron":
            lib["neutron"] = take(lib["igm"] + 1)
        elif k == "photon":
            lib["photon"] = take(lib["ipm"] + 1)
        elif k == "mt":
            mt = int(take(1)[0])
            nuc["mt"][mt] = take(lib["ipm"] if 500 < mt < 1000 else lib["igm"])
        elif k == "scatter":
            take(1)
            nuc["scat"].append([take(ngm) for _ in range(ngm)])
    return lib


def write_text(lib, out):
    ngm = lib["igm"] + lib["ipm"]
    with open(out, "w") as f:
        f.write("title %s\ngroups %d %d %d\n" % (lib["title"], lib["igm"], lib["ipm"], lib["L"]))
        f.write("neutron " + " ".join(fmt(e) for e in lib["neutron"]) + "\n")
        f.write("photon " + " ".join(fmt(e) for e in lib["photon"]) + "\n")
        for n in lib["nuclides"]:
            f.write("nuclide %d %s %s\n" % (n["id"], n["name"], n["desc"]))
            for mt, v in n["mt"].items():
                f.write("mt %d " % mt + " ".join(fmt(x) for x in v) + "\n")
            for l, m in enumerate(n["scat"]):
                f.write("scatter %d\n" % l)
                for row in m:
                    f.write("  " + " ".join(fmt(x) for x in row) + "\n")


def mix(lib, args):
    """Replaces the nuclides by mixtures: totals and matrices add up, nubar and chi are weighted by
    the fission production."""
    igm = lib["igm"]
    byid = {n["id"]: n for n in lib["nuclides"]}
    mixtures = []
    for m in " ".join(args).split("/"):
        w = m.split()
        parts = [(byid[int(w[i])], float(w[i + 1])) for i in range(1, len(w), 2)]
        mt = {1: [sum(d * n["mt"][1][g] for n, d in parts) for g in range(igm)],
              501: [sum(d * n["mt"][501][p] for n, d in parts) for p in range(lib["ipm"])]}
        prod = [sum(d * n["mt"][18][g] * n["mt"][452][g] for n, d in parts if 18 in n["mt"]) for g in range(igm)]
        if sum(prod):
            mt[18] = [sum(d * n["mt"][18][g] for n, d in parts if 18 in n["mt"]) for g in range(igm)]
            mt[452] = [prod[g] / mt[18][g] if mt[18][g] else 0 for g in range(igm)]
            mt[1018] = [sum(d * sum(n["mt"][18][h] * n["mt"][452][h] for h in range(igm)) * n["mt"][1018][g]
                            for n, d in parts if 18 in n["mt"]) / sum(prod) for g in range(igm)]
        scat = [[[sum(d * n["scat"][l][g][h] for n, d in parts) for h in range(len(m0))] for g, m0 in enumerate(parts[0][0]["scat"][l])]
                for l in range(lib["L"] + 1)]
        mixtures.append({"id": int(w[0]), "name": "mix" + w[0], "desc": "mixture " + m.strip(), "mt": mt, "scat": scat})
    lib["nuclides"] = mixtures
    return lib


def record(f, fmt_, *values):
    body = struct.pack("<" + fmt_, *values)
    f.write(struct.pack("<i", len(body)) + body + struct.pack("<i", len(body)))


def text(s, words):
    return s.ljust(4 * words)[:4 * words].encode("ascii")


def write_ampx(lib, out):
    igm, ipm, L_ = lib["igm"], lib["ipm"], lib["L"]
    ngm = igm + ipm
    iftg = igm
    dirs = []
    for n in lib["nuclides"]:
        nn = [mt for mt in n["mt"] if not 500 < mt < 1000]
        ng = [mt for mt in n["mt"] if 500 < mt < 1000]
        w = [0] * 50
        w[18], w[22], w[23], w[27], w[40] = n["id"], ngm * (ngm + 1), L_, len(nn), len(ng)
        d = text(n["desc"], 18) + struct.pack("<30i", *w[18:48]) + text(n["name"], 1) + struct.pack("<i", 0)
        dirs.append((d, nn, ng))
    with open(out, "wb") as f:
        record(f, "10i", 1, len(dirs), igm, iftg, L_, ipm, 0, 0, 0, 0)
        f.write(struct.pack("<i", 400) + text(lib["title"], 100) + struct.pack("<i", 400))
        for bounds in (lib["neutron"], lib["photon"]):
            ev = [e * 1e6 for e in bounds]
            record(f, "%df" % (2 * len(ev)), *(ev + [math.log(1e7 / e) for e in ev]))
        blob = b"".join(d for d, _, _ in dirs)
        f.write(struct.pack("<i", len(blob)) + blob + struct.pack("<i", len(blob)))
        for n, (d, nn, ng) in zip(lib["nuclides"], dirs):
            f.write(struct.pack("<i", 200) + d + struct.pack("<i", 200))
            for mts in (nn, ng):
                if not mts:
                    continue
                vals = []
                for mt in mts:
                    vals += [float(mt)] + n["mt"][mt]
                record(f, "%df" % len(vals), *vals)
            for m in n["scat"]:
                body = b""
                for sink in range(ngm):
                    body += struct.pack("<i", (ngm * 1000 + 1) * 1000 + sink + 1)
                    body += struct.pack("<%df" % ngm, *[m[g][sink] for g in range(ngm - 1, -1, -1)])
                body = struct.pack("<i", len(body) // 4) + body
                f.write(struct.pack("<i", len(body)) + body + struct.pack("<i", len(body)))


def write_mcnp(lib, out, ids):
    igm, L_ = lib["igm"], lib["L"]
    e = lib["neutron"]
    with open(out, "w") as f:
        for n in lib["nuclides"]:
            if ids and n["id"] not in ids:
                continue
            xss = [(e[g] + e[g + 1]) / 2 for g in range(igm)] + [e[g] - e[g + 1] for g in range(igm)]
            jxs = [0] * 32
            jxs[0], jxs[1] = 1, igm + 1
            absorption = [n["mt"][1][g] - sum(n["scat"][0][g][:igm]) for g in range(igm)]
            for j, mt in enumerate([1, 18, 452, 1018]):
                if mt in n["mt"]:
                    jxs[2 + j] = len(xss) + 1
                    xss += n["mt"][mt]
            jxs[6] = len(xss) + 1
            xss += absorption
            jxs[12] = len(xss) + 1
            for m in n["scat"]:
                for g in range(igm):
                    xss += m[g][g:igm]
            nxs = [0] * 16
            nxs[0], nxs[1], nxs[4], nxs[5], nxs[6], nxs[8] = len(xss), n["id"] % 1000000, igm, 0, igm - 1, L_
            f.write("%10s%12.6f%12.5E %10s\n" % ("%d.01m" % n["id"], 1.0, 0.0, "01/01/25"))
            f.write("%-70s%10s\n" % ((n["desc"] + ", " + lib["title"].split(",")[0])[:70], "mat0"))
            for _ in range(4):
                f.write("%7d%11.6f" % (0, 0.0) * 4 + "\n")
            for ints in (nxs, jxs):
                for k in range(0, len(ints), 8):
                    f.write("".join("%9d" % x for x in ints[k:k + 8]) + "\n")
            for k in range(0, len(xss), 4):
                f.write("".join("%20.11E" % x for x in xss[k:k + 4]) + "\n")


if __name__ == "__main__":
    if sys.argv[1] == "hilo":
        write_hilo(sys.argv[2])
    elif sys.argv[1] == "mix":
        write_text(mix(read_hilo(sys.argv[2]), sys.argv[4:]), sys.argv[3])
    elif sys.argv[1] == "ampx":
        write_ampx(read_hilo(sys.argv[2]), sys.argv[3])
    elif sys.argv[1] == "mcnp":
        write_mcnp(read_hilo(sys.argv[2]), sys.argv[3], [int(x) for x in sys.argv[4:]])
