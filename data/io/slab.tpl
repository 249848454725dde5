! Koffi template: one deck per entry of output, then the dose read back from each deck's .out
start template
title $$title
thickness &&thick
cells ##cells
end template
start pattern
& dose:@
 total dose ?@@@@@@@@
end pattern
title = shield
thick = 1.0 i1 3.0
cells = 10 20
output = a b c
inprefix = 'slab_'
insuffix = '.inp'
nDecimals = 3
execute = 'run '
