package wizard;

/*
 * This is used to decide on the state of the software.
 */
public enum STATES
{
	/**
	 * Listed in wizard order, from the first choice to completion.
	 */
	WIZCHOOSE0,		//Default State
	WIZCHOOSE1,
	WIZGUIDES,
	WIZMODELS,
	WIZPREOP,
	WIZOP,
	WIZEND			//completed
}
