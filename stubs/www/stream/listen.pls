[playlist]
NumberOfEntries=1
File1=http://localhost:18931/stream/live
Title1=Stub Radio
Length1=-1
Version=2
