/* Stand-in for the report program that turns the run's XML into sasoq.pdf and sasoq.htm. */
%put InputPath=&InputPath OutputPath=&OutputPath;
