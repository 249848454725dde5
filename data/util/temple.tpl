=csas25
$$title, case ##case
read comp
 uo2 1 den=&&den 1 300 92235 &&enrich end
end comp
#wet  h2o 2 1 end
#default  void cell, no moderator
read geom
 sphere 1 1 &&radius
end geom
end data
read variables
title    = 'bare sphere'
counters = case
den      = 10.4 10.96
enrich   = 3 5
radius   = 8.5 i1 9.5
output   = s1 s2 s3
insuffix = '.inp'
execute  = 'call scale '
nDecimals = 3
end variables
