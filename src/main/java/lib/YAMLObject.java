/*
 * Turns a list of text lines in a small YAML-like subset into a tree of YAMLObject nodes.
 * parseFile keeps one file node per document split by "---" markers and hands each run of content
 * to parse, which nests "key:" lines and "- " items under their parent by counting leading spaces.
 * parseArray, parseList and parseString each build one node, and inline values become string
 * leaves. Blank and "#" lines are skipped, and malformed input raises YAMLException with the
 * zero-based line index.
 */
package lib;

import java.util.Vector;

public class YAMLObject 
{

	/**
	 * TYPEOBJ only marks a level whose kind parse has not fixed yet; TYPEFIL is a document root,
	 * TYPERRY a key, TYPELST a list item and TYPESTR a text value.
	 */
	static final int TYPEOBJ = 0;
	static final int TYPEFIL = 1;
	static final int TYPERRY = 2;
	static final int TYPELST = 3;
	static final int TYPESTR = 4;  
	
	static final String RXBOF = "^---\\s*(#.*)?$";
	static final String RXEOF = "^\\.\\.\\.\\s*(#.*)?$";
	static final String RXLIST = "^( *)- \\s*(.*)\\s*$";
	static final String RXARRAY = "^( *)(\\w+):(\\s+(.*))?\\s*$";
	static final String RXCOMMENT = "^ *(#.*)?\\s*$";
	static final String RXNEWLINE = "\\\\n";
	static final String RXINDENT = "^( *)(.*)$";
	
	private int typeob = TYPEOBJ;
	private String value;
	private int line;
	
	/**
	 * Replaced, not cleared, by each parseFile call, so a vector returned earlier keeps its nodes.
	 */
	private static Vector<YAMLObject> ret;
	
	
	private Vector<YAMLObject> chldrn = new Vector<>();

	
	
	public YAMLObject(int type, String val, int line)
	{
		this.typeob = type;
		this.value = val;
		this.line = line;
	}
	
	public static Vector<YAMLObject> parseFile(Vector<String> lines) throws YAMLException
	{
		int i = 0;
		int state = 0;
		
		ret = new Vector<>();
		ret.add(new YAMLObject(YAMLObject.TYPEFIL,"",0));
		
		for (i = 0; i < lines.size(); i++)
		{
			String str = lines.get(i);
			
			if (Util.isMatch(str, RXCOMMENT) == true) continue;
			
			if (Util.isMatch(str, RXBOF) == true)
			{
				// The first "---" reuses the root made above, so content before and after it share
				// one node; each later "---" opens a new file node.
				if (state > 0)
					ret.add(new YAMLObject(YAMLObject.TYPEFIL,"",i)); 
				
				state = 1;
				continue;				
			}
			
			if (state == 2)
				throw new YAMLException(YAMLException.PARSE,i);
			
			if (Util.isMatch(str, RXEOF) == true)
			{
				state = 2;
				continue;
			}
			
			// With indent -1, parse takes lines at every indentation and stops only at a document
			// marker or the end of lines. The i-- cancels the loop's i++, so that marker is
			// examined next.
			i = parse(lines,i, ret.lastElement(),-1);
			i--;
			
		}		
		
		
		return ret;
	}
	
	public static int parse(Vector<String> lines, int i, YAMLObject prnt, int indnt) throws YAMLException
	{
		int type = TYPEOBJ;
		String[] val=null;
		
		while(i < lines.size())
		{
			// skip empty lines
			if (Util.isMatch(lines.get(i), RXCOMMENT) == true) 
			{
				i++;
				continue;
			}
			
			// stop if line is bof or eof
			if (Util.isMatch(lines.get(i), RXBOF) == true) return i;
			if (Util.isMatch(lines.get(i), RXEOF) == true) return i;
			
			// get line info
			val = Util.getMatches(lines.get(i), RXINDENT);
			
			// when it is back to the upper level, return i
			int ind = val[1].length();
			// A line with no more leading spaces than the caller's key or item ends this level.
			// Example: under "a:" at 0 spaces, "  b: 1" (2) nests, while a later "c:" (0) returns.
			if (ind <= indnt) return i;			
			
			String str = lines.get(i);
			String[] s=Util.getMatches(str, RXARRAY); 
			
			// if matched RXARRAY, then process it
			if (s.length > 0)
			{
				// The first line fixes this level's kind, so keys and list items cannot be mixed
				// at one level.
				if (type == TYPEOBJ) type = TYPERRY;
				if (type != TYPERRY) throw new YAMLException(YAMLException.TYPE,i);
				
				prnt.addChild(parseArray(str,i));
				
				i++;
				// Following deeper lines become children of the new node; the returned index is
				// the first line not taken, and i-- cancels the i++ at the loop end.
				i = parse(lines,i,prnt.lastChild(),ind);
				i--;
			}
			else
			{
				// could be list, process it differently
				s=Util.getMatches(str, RXLIST); 
				if (s.length > 0)
				{
					if (type == TYPEOBJ) type = TYPELST;
					if (type != TYPELST) throw new YAMLException(YAMLException.TYPE,i);
					
					prnt.addChild(parseList(str, i));
					
					i++;
					// Deeper lines go under the list node itself, not under a key inside it: "- a:
					// 1" then "  b: 2" gives the item two key children.
					i = parse(lines,i,prnt.lastChild(),ind);
					i--;
				}
				else
					throw new YAMLException(YAMLException.PARSE,i);
			}			
			
			i++;
			
		}
		
		return(i);
	}
	
	
	public static YAMLObject parseArray(String line, int i) throws YAMLException
	{
		YAMLObject ret = null;
		String[] s = null;
		
		s=Util.getMatches(line, RXARRAY);    
		
		if (s.length > 0)
		{
			ret = new YAMLObject(TYPERRY,s[2],i);
			
			// Any exception while reading the inline value is ignored, leaving the key without a
			// value child; a value that is only a # comment is dropped too.
			try{
				if (s[4].length() > 0 &&
					Util.isMatch(s[4], RXCOMMENT) == false)
						ret.addChild(parseString(s[4],i));
			}catch (Exception e){}	
		}
		else
			throw new YAMLException(YAMLException.PARSE,i);
		
		return ret;
	}

	public static YAMLObject parseList(String line, int i) throws YAMLException
	{
		YAMLObject ret = null;
		String[] s = null;
		
		s=Util.getMatches(line, RXLIST);    
		
		ret = new YAMLObject(TYPELST,"",i);
		
		// Expects a line already matching RXLIST; "key: value" text becomes a key child, other
		// text a string child, and an empty item is an error.
		if (s[2].length() > 0)
			if (Util.isMatch(s[2], RXARRAY) == true)
				ret.addChild(parseArray(s[2],i));
			else
				if (Util.isMatch(s[2], RXCOMMENT) == true)
					ret.addChild(parseString(s[2],i));
				else
					ret.addChild(parseString(s[2],i));
		else
			throw new YAMLException(YAMLException.PARSE,i);
		
		
		return ret;
	}

	public static YAMLObject parseString(String line, int i)
	{
		YAMLObject ret = null;
		String str = line.replaceAll(RXNEWLINE, "\n");
		
		ret = new YAMLObject (TYPESTR, str,i);
		
		return ret;
	}
	
	public void addChild(YAMLObject child)
	{
		chldrn.add(child);
	}
	
	public YAMLObject lastChild()
	{
		return chldrn.lastElement();
	}
	
	public int getType()
	{
		return typeob;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public long getLine()
	{
		return line;
	}
	
	public Vector<YAMLObject> getChildren()
	{
		return chldrn;
	}
	
}
