package ralmedor.app;

public class TimeRange
{
	long start, end;
	
	TimeRange(long start, long end)
	{
		this.start = start;
		this.end = end;
	}
}
