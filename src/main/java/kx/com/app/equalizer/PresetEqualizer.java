/*
 * Holds one preset as DBManager reads and writes it: a name plus five band levels, arg1 to arg5,
 * behind plain getters and setters that check nothing. The name is the key that DBManager's update
 * and delete match rows on, so it has to stay unchanged until such a call is made.
 */
package kx.com.app.equalizer;

/**
 * A named equalizer curve: five band levels in -15..15, as the bars show them.
 */
public class PresetEqualizer
{
	private String name;
	private int arg1, arg2, arg3, arg4, arg5;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getArg1()
	{
		return arg1;
	}

	public void setArg1(int arg1)
	{
		this.arg1 = arg1;
	}

	public int getArg2()
	{
		return arg2;
	}

	public void setArg2(int arg2)
	{
		this.arg2 = arg2;
	}

	public int getArg3()
	{
		return arg3;
	}

	public void setArg3(int arg3)
	{
		this.arg3 = arg3;
	}

	public int getArg4()
	{
		return arg4;
	}

	public void setArg4(int arg4)
	{
		this.arg4 = arg4;
	}

	public int getArg5()
	{
		return arg5;
	}

	public void setArg5(int arg5)
	{
		this.arg5 = arg5;
	}
}
