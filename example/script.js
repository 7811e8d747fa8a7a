// Runs in both modes: it uses only process and CPX.
process.stdout.write('<classes><class name="sample"/></classes>\n');
CPX.COUNTER[0] = 3;
CPX.COUNTER[1] = 4;
