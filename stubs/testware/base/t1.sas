data one; x = 1; run;
