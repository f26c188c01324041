package wizard;

import lib.DDException;
import lib.GhostException;

/*
 * The wizard's state, kept in step with STATES by wizard_2.setState.
 * doSomething returns the state that follows a request.
 */
public enum State
{
	INITIAL
	{
		public State doSomething(String aParameter) throws DDException, GhostException
		{
			wizard_2.getInstance().initChoose();
			return WIZCHOOSE0;
		}
	},
	WIZCHOOSE0,
	WIZCHOOSE1,
	WIZGUIDS,
	WIZMODELS,
	WIZPREOP,
	WIZOP,
	WIZEND;

	/**
	 * Every state except INITIAL returns itself. Only INITIAL moves on, to WIZCHOOSE0.
	 */
	public State doSomething(String aParameter) throws DDException, GhostException
	{
		return this;
	}
}
