/*
 * Exposes a Firebase Realtime Database to Lua: when the runtime loads the library, invoke
 * registers nine named functions under the library name, each a small NamedJavaFunction that reads
 * its arguments from the Lua stack. init builds Firebase options from google-services.json and
 * stores the database handle that the other database calls read, so it has to run first. set and
 * update turn Lua values into Java lists and maps and write them, get and startListener build a
 * query from an optional options table and turn snapshots back into nested Lua tables. Results
 * come back through a CoronaRuntimeTaskDispatcher as "firebaseDatabase" events carrying isError,
 * plus error or data where present, sent to the Lua listener passed in. startListener,
 * stopListener and onExiting share listenerQuery and valueListener.
 */
package plugin.firebaseDatabase;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Lua-facing plugin object. It holds one shared database handle and at most one live
 * value listener, in listenerQuery and valueListener.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Set only by init; every other function apart from stopListener dereferences it, so init must
	 * have succeeded before they are called.
	 */
	private FirebaseDatabase database;
	/**
	 * The query that valueListener is attached to; startListener sets it and stopListener clears
	 * it, and the two are only acted on when both are non-null.
	 */
	private Query listenerQuery;
	private ValueEventListener valueListener;
	
	/**
	 * Registering here is what makes the runtime call onExiting, where a live listener is
	 * detached.
	 */
	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Runs when Lua loads the library; argument 1 is the library name.
	 */
	@Override
	public int invoke(LuaState L) {
		// Each entry's Lua name comes from its getName, so deleteData is reachable from Lua as
		// "delete", not by its class name.
		NamedJavaFunction[] functions = {
			new init(),
			new set(),
			new update(),
			new deleteData(),
			new get(),
			new setOnline(),
			new setPersistenceEnabled(),
			new startListener(),
			new stopListener()
		};
		// Builds or fills the table named by argument 1 with the functions and leaves it on the
		// stack, which the return of 1 hands back to the loading code.
		L.register(L.toString(1), functions);
		return 1;
	}

	// Reads the entry at index as a string; a number becomes whole-number text
	static String getStringFrom(LuaState L, int index) {
		LuaType dataType = L.type(index);
		String key = "";
		// Rounding follows Math.round, so 2.5 gives "3" and -2.5 gives "-2". Reading numbers with
		// toNumber also leaves the stack slot a number, whereas text conversion in place would
		// upset a later L.next on that key during a traversal.
		switch (dataType) {
		    // Number keys become whole-number text, so a key of 3 becomes "3", as set's nested
		    // level writes them.
		    case NUMBER: key = "" + Math.round(L.toNumber(index)); break;
			default: key = L.toString(index); break;
		}
		return key;
	} 
	
	// A map element of a list inside a map is copied into a Hashtable so CoronaLua.pushValue can
	// convert it; any other element is pushed as it is.
	static void pushListItem(LuaState L, Object item) {
		// Only a HashMap is copied; elements of other types, including lists, reach pushValue
		// unchanged.
		if (item instanceof java.util.HashMap) {
			Hashtable res = new Hashtable();
			res.putAll((java.util.HashMap<Object, Object>)item);
			item = res;
		}
		CoronaLua.pushValue(L, item);
	}

	/**
	 * Builds Firebase options from google-services.json in the app assets. It returns null on a
	 * read failure or a JSON error, such as a missing field.
	 */
	public FirebaseOptions getFirebaseOptions() {
	    FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
	    InputStream in;
	        
	    // Any IOException while opening or reading the asset returns null from the catch below.
	    try {
			in = CoronaEnvironment.getCoronaActivity().getAssets().open("google-services.json");

	        // The buffer is sized from available() and filled with one read, then decoded as UTF-8
	        // into the JSON text.
	        byte[] buffer = new byte[in.available()];
	        in.read(buffer);
	        in.close();
	    	String jsonStr = new String(buffer, "UTF-8");
	    	try {
		        JSONObject jObject = new JSONObject(jsonStr);
		        // Takes the first entry of the "client" array and the first of its "api_key"
		        // entries; an absent array, index or field throws JSONException.
		        builder.setApiKey(jObject.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key"));
		        builder.setApplicationId(jObject.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id"));
		        // Storage bucket and project id are required here too; only firebase_url below is
		        // optional and is skipped when absent.
		        builder.setStorageBucket(jObject.getJSONObject("project_info").getString("storage_bucket"));
		        builder.setProjectId(jObject.getJSONObject("project_info").getString("project_id"));
		        if (jObject.getJSONObject("project_info").has("firebase_url")) {
		        	builder.setDatabaseUrl(jObject.getJSONObject("project_info").getString("firebase_url"));
		        }
		                
		        return builder.build();
	    	} catch (JSONException e) {
	    		// A JSON error is printed and falls through to the final return null.
	    		e.printStackTrace();
	    	}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Lua init(): connects the default Firebase app once and keeps its database handle in the
	 * shared field.
	 */
	private class init implements NamedJavaFunction {

		public init() {
			
		}
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			// Firebase keeps one default app per process, so a second init only fetches the
			// existing database instead of initializing again.
			if (FirebaseApp.getApps(CoronaEnvironment.getApplicationContext()).isEmpty()) {
				
				// getFirebaseOptions runs twice on success, reading and parsing the asset once for
				// the check and again for the app.
				if (getFirebaseOptions() != null) {
					FirebaseApp.initializeApp(CoronaEnvironment.getApplicationContext(), getFirebaseOptions());				
					database = FirebaseDatabase.getInstance();
				} else {
					// On failure database keeps whatever it held, which is still null if no
					// earlier init succeeded.
					System.out.println("ERROR: could not find google-services.json");
				}
			
			} else {
				// if already initialized
				database = FirebaseDatabase.getInstance();
			}

			return 0;
		}
	}
	
	/**
	 * Lua set(path, value, listener): replaces the data at path with the converted value and
	 * reports one completion event.
	 */
	private class set implements NamedJavaFunction{

		public set() {
			
		}
		@Override
		public String getName() {
			return "set";
		}

		@Override
		public int invoke(LuaState L) {
			String path = L.toString(1);
			// The dispatcher is created now, on the calling Lua state, so completion callbacks can
			// later run a task against this runtime.
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

			HashMap<String,Object> map = new HashMap<String,Object>();
			Object obj; List<Object> list;
			
			// STRING is tested before isNumber because Lua counts numeric strings such as "42" as
			// numbers; this order keeps them as text.
			if (L.type(2) == LuaType.STRING) {
				obj = L.toString(2);
			} else if (L.isNumber(2)) {
				obj =  L.toNumber(2);
			} else if (L.isBoolean(2)) {
				obj =  L.toBoolean(2);
			} else if (L.isTable(2)) {
				// A positive length selects the list branch, which reads only keys 1..length, so
				// {"a", "b", x = 1} is written as ["a", "b"] and x is dropped.
				int length = L.length(2);
				// detect if array
				if (length > 0) {
					// is array
					list = new ArrayList<Object>();
					// Lua positions 1..length map to list positions 0..length-1.
					for(int i=1;i<=length;i++) {
						// rawGet pushes t[i] without metamethods; the pop after each copy keeps
						// the stack at its starting height.
						L.rawGet(2, i);
						obj = CoronaLua.toValue(L, -1);
						list.add(obj);
						L.pop(1);
					}
					obj = list;
				} else { // not array
					// The nil is the starting key for next, which pops a key and pushes the
					// following key and value until it returns false.
					L.pushNil();
					while (L.next(2) != false) {
						String key = getStringFrom(L, -2);
						// A nested Lua table arrives as a Hashtable; its keys are rewritten as
						// strings one level deep, so {scores = {[1] = 10}} becomes scores -> {"1"
						// -> 10}.
						Class valueClass = CoronaLua.toValue(L, -1).getClass();
						if (Hashtable.class == valueClass) {
							Hashtable object = (Hashtable)CoronaLua.toValue(L, -1);
							Hashtable stringKeyed = new Hashtable();
							for (Object s : object.keySet()) {
								// numeric keys become whole-number strings
								if (s instanceof Double) {
									String wholeNumberKey = "" + Math.round((Double)s);
									stringKeyed.put(wholeNumberKey, object.get(s));
								} else {
									stringKeyed.put(s.toString(), object.get(s));
								}
							}
							map.put(key, stringKeyed);
						} else {

							// Any non-table value is stored as CoronaLua converts it.
							map.put(key, CoronaLua.toValue(L, -1));
						}
						// Popping only the value leaves the key on top for the next call of
						// L.next.
						L.pop(1);
					}
					obj = map;

				}
			} else {
				// nil and other types write null, which Firebase treats as removing the data at
				// path.
				obj = null;
			}
			
			// Stays -1 when argument 3 is not a listener; every dispatch below passes this
			// reference.
			int myListener = -1;
			if (CoronaLua.isListener(L, 3, "firebaseDatabase")) {
				myListener = CoronaLua.newRef(L, 3);
			}
			// A final copy, since the anonymous callbacks can only capture final locals.
			final int myListener2 = myListener;
			// This failure is reported at once on the calling Lua state, with error "could not
			// connect", before any write is attempted.
			if (database.getReference(path) == null) {
				CoronaLua.newEvent( L, "firebaseDatabase" );
                L.pushString("could not connect");
                L.setField(-2, "error");
				L.pushBoolean(true);
				L.setField( -2, "isError" );
				try {
                    CoronaLua.dispatchEvent(L, myListener, 0);
                }
                catch (Exception ex) {
                        
                }
				return 0;
			}
			// setValue replaces everything under path; the completion listener runs later, after
			// the server accepts or rejects the write.
			database.getReference(path).setValue(obj, new DatabaseReference.CompletionListener() {
			    @Override
			    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
			    	// On failure the event carries only isError = true, without the DatabaseError
			    	// message.
			    	if (databaseError != null) {
			       			// The LuaState is taken from the runtime inside the task rather than
			       			// captured from the call, so the event is built where the task runs.
			       			dispatcher.send(new CoronaRuntimeTask(){
				    			@Override
				    			public void executeUsing(CoronaRuntime runtime){
				    				LuaState L = runtime.getLuaState();
				    		     	CoronaLua.newEvent( L, "firebaseDatabase" );
				    		     	L.pushBoolean(true);
				    		     	L.setField( -2, "isError" );
				    		     	try {
							            // Exceptions thrown while dispatching to the Lua listener
							            // are swallowed, so a listener error never reaches the
							            // database callback.
							            CoronaLua.dispatchEvent(L, myListener2, 0);
							        }
							        catch (Exception ex) {
							                
							        }
				    			}
				    		});
			       			
			    	} else {
			    		dispatcher.send(new CoronaRuntimeTask(){
			    			@Override
			    			public void executeUsing(CoronaRuntime runtime){
			    				LuaState L = runtime.getLuaState();
			    		     	CoronaLua.newEvent( L, "firebaseDatabase" );
			    		     	L.pushBoolean(false);
			    		     	L.setField( -2, "isError" );
			    		     	try {
							            CoronaLua.dispatchEvent(L, myListener2, 0);
							        }
							        catch (Exception ex) {
							                
							        }
			    			}
			    		});
			    	
			    	}
			    }
			});
			return 0;
		}
		
	}
	
	/**
	 * Lua update(path, fields, listener): writes only the named children of path and reports one
	 * completion event.
	 */
	private class update implements NamedJavaFunction{

		public update() {
			
		}
		@Override
		public String getName() {
			return "update";
		}

		@Override
		public int invoke(LuaState L) {
			String path = L.toString(1);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

			// Argument 2 is walked with next like set's map branch; it is taken to be a table.
			L.pushNil();
			String text;
			HashMap<String,Object> map = new HashMap<String,Object>();
			while (L.next(2) != false) {
				// text is used as the stored value only when the value is a string.
				text=getStringFrom(L, -1);
				// b and num are reset per entry and only the one matching the value's type is
				// stored below.
				boolean b = false; double num=0;
				if (L.isBoolean(-1)) {
					b = L.toBoolean(-1);
				} else if (L.isNumber(-1)) {
					num= L.toNumber(-1);
				} 
				// Numeric field names come through as whole-number text like "1".
				String field =  getStringFrom(L,-2);
				

				// Only string, boolean and number values are kept; table or function values, and
				// entries whose field is null, are skipped without notice.
				if (field != null && L.type(-1) == LuaType.STRING) {
					map.put(field, text);
				} else if (field != null && L.type(-1) == LuaType.BOOLEAN) {
					map.put(field, b);
				} else if (field != null && L.type(-1) == LuaType.NUMBER) {
					// Numbers go in as doubles, so a Lua count of 5 is written as 5.0.
					map.put(field, num);
				}
				
				// Pops the value and leaves the key for the next L.next.
				L.pop(1);
			}
			
			int myListener = -1;
			if (CoronaLua.isListener(L, 3, "firebaseDatabase")) {
				myListener = CoronaLua.newRef(L, 3);
			}
			final int myListener2 = myListener;
						
			if (database.getReference(path) == null) {
				CoronaLua.newEvent( L, "firebaseDatabase" );
                L.pushString("could not connect");
                L.setField(-2, "error");
				L.pushBoolean(true);
				L.setField( -2, "isError" );
				try {
                    CoronaLua.dispatchEvent(L, myListener, 0);
                }
                catch (Exception ex) {
                        
                }
				return 0;
			}
			// updateChildren changes only the keys in map and keeps the other children under path,
			// unlike set's full replacement.
			database.getReference(path).updateChildren(map, new DatabaseReference.CompletionListener() {
			    @Override
			    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
			    	if (databaseError != null) {
			        	    dispatcher.send(new CoronaRuntimeTask(){
				    			@Override
				    			public void executeUsing(CoronaRuntime runtime){
				    				LuaState L = runtime.getLuaState();
				    		     	CoronaLua.newEvent( L, "firebaseDatabase" );
				    		     	L.pushBoolean(true);
				    		     	L.setField( -2, "isError" );
				    		     	try {
							            CoronaLua.dispatchEvent(L, myListener2, 0);
							        }
							        catch (Exception ex) {
							                
							        }
				    			}
				    		});
			    	} else {
			    		dispatcher.send(new CoronaRuntimeTask(){
			    			@Override
			    			public void executeUsing(CoronaRuntime runtime){
			    				LuaState L = runtime.getLuaState();
			    		     	CoronaLua.newEvent( L, "firebaseDatabase" );
			    		     	L.pushBoolean(false);
			    		     	L.setField( -2, "isError" );
			    		     	try {
							            CoronaLua.dispatchEvent(L, myListener2, 0);
							        }
							        catch (Exception ex) {
							                
							        }
			    			}
			    		});
			    	}
			    }
			});
			return 0;
		}
		
	}
	
	/**
	 * Lua delete(path, listener): removes the data at path; the listener is argument 2 because
	 * there is no value argument.
	 */
	private class deleteData implements NamedJavaFunction{

		public deleteData() {
			
		}
		@Override
		public String getName() {
			return "delete";
		}

		@Override
		public int invoke(LuaState myL) {
			String path = myL.toString(1);
						
			int myListener = -1;
			if (CoronaLua.isListener(myL, 2, "firebaseDatabase")) {
				myListener = CoronaLua.newRef(myL, 2);
			}
			final int myListener2 = myListener;
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(myL);
						
			// Reports "could not connect" at once on the calling state, like set and update.
			if (database.getReference(path) == null) {
				CoronaLua.newEvent( myL, "firebaseDatabase" );
                myL.pushString("could not connect");
                myL.setField(-2, "error");
				myL.pushBoolean(true);
				myL.setField( -2, "isError" );
				try {
                    CoronaLua.dispatchEvent(myL, myListener2, 0);
                }
                catch (Exception ex) {
                        
                }
				return 0;
			}
			
			// Unlike set and update, one task handles both outcomes and a failure event also
			// carries the DatabaseError message in error.
			database.getReference(path).removeValue(new DatabaseReference.CompletionListener() {
				
				@Override
				public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
			    	dispatcher.send(new CoronaRuntimeTask(){
			    	@Override
			    	public void executeUsing(CoronaRuntime runtime){
			    	LuaState myL = runtime.getLuaState();
			    	if (databaseError != null) {
			    	 	CoronaLua.newEvent( myL, "firebaseDatabase" );
		                 myL.pushString(databaseError.getMessage());
		                 myL.setField(-2, "error");
		 				myL.pushBoolean(true);
		 				myL.setField( -2, "isError" );
		 				try {
		                     CoronaLua.dispatchEvent(myL, myListener2, 0);
		                }
		                catch (Exception ex) {
		                         
		                }
			    	} else {
			    		CoronaLua.newEvent( myL, "firebaseDatabase" );
			     		myL.pushBoolean(false);
			     		myL.setField( -2, "isError" );
			     		try {
			                CoronaLua.dispatchEvent(myL, myListener2, 0);
			            }
			            catch (Exception ex) {
			                    
			            }
			    	}
			    	}
			    	});
				}
			});
			return 1;
		}
		
	}
	
	/**
	 * Lua get(path, listener, options): reads path once through an optional query and delivers its
	 * value as the event's data field.
	 */
	private class get implements NamedJavaFunction{

		public get() {

		}
		@Override
		public String getName() {
			return "get";
		}

		@Override
		public int invoke(LuaState L) {
			String path = L.toString(1);
						
			int myListener = -1;
			if (CoronaLua.isListener(L, 2, "firebaseDatabase")) {
				myListener = CoronaLua.newRef(L, 2);
			}
			final int myListener2 = myListener;
			// No reference check here, unlike the write functions.
			DatabaseReference ref  = database.getReference(path);
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

			Query query = null;
			// Options are read as fields of argument 3; each getField pushes one value and the
			// matching pop removes it, keeping the stack balanced.
			if (L.isTable(3)) {
				L.getField(3, "sort");
				if (L.isString(-1)) {
					// sort picks the ordering: "byKey", "byValue" or "byChild", and any other
					// string or a missing sort orders by priority.
					if (L.toString(-1).equals("byKey")) {
						query = ref.orderByKey();
					} else if (L.toString(-1).equals("byValue")) {
						query = ref.orderByValue();
					} else if (L.toString(-1).equals("byChild")) {
						// The sort string is popped first so that the pop after this block removes
						// sortChild instead, leaving one value popped either way.
						L.pop(1);
						L.getField(3, "sortChild");
						query = ref.orderByChild(L.toString(-1));
					} else {
						query = ref.orderByPriority();
					}
				} else {
					query = ref.orderByPriority();
				}
				L.pop(1);
				L.getField(3, "limitedToFirst");
				if (L.isNumber(-1)) {
					// toInteger truncates, so a limit of 3.9 becomes 3.
					query = query.limitToFirst(L.toInteger(-1));
				}
				L.pop(1);
				L.getField(3, "limitedToLast");
				if (L.isNumber(-1)) {
					query = query.limitToLast(L.toInteger(-1));
				}
				L.pop(1);
				// Bounds are applied after the limits in this order: start at, start after, end
				// at, end before, equal to; a nil field is skipped.
				L.getField(3, "startingAtValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						query = query.startAt(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						query = query.startAt(L.toString(-1));
					} else if (L.isNumber(-1)) {
						query = query.startAt(L.toNumber(-1));
					}
				}
				L.pop(1);
				L.getField(3, "startingAfterValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						query = query.startAfter(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						query = query.startAfter(L.toString(-1));
					} else if (L.isNumber(-1)) {
						query = query.startAfter(L.toNumber(-1));
					}
				}
				L.pop(1);
				L.getField(3, "endingAtValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						query = query.endAt(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						query = query.endAt(L.toString(-1));
					} else if (L.isNumber(-1)) {
						query = query.endAt(L.toNumber(-1));
					}
				}
				L.pop(1);
				L.getField(3, "endingBeforeValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						query = query.endBefore(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						query = query.endBefore(L.toString(-1));
					} else if (L.isNumber(-1)) {
						query = query.endBefore(L.toNumber(-1));
					}
				}
				L.pop(1);
				L.getField(3, "equalToValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						query = query.equalTo(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						query = query.equalTo(L.toString(-1));
					} else if (L.isNumber(-1)) {
						query = query.equalTo(L.toNumber(-1));
					}
				}
				L.pop(1);

			} else { // not table
				// Without an options table the query is plain priority order with no limits.
				query = ref.orderByPriority();
			}
			
			// A single-value listener fires once with the current snapshot and is then removed, so
			// the listener reference gets one event.
			query.addListenerForSingleValueEvent(new ValueEventListener() {	
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					dispatcher.send(new CoronaRuntimeTask(){
						@Override
						public void executeUsing(CoronaRuntime runtime){
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent( L, "firebaseDatabase" );
							L.pushBoolean(false);
							L.setField( -2, "isError" );
							// The export format is requested, so maps can also hold priority
							// entries along with the plain values.
							Object val = dataSnapshot.getValue(true);
							// The converted value is pushed just above the event table and
							// attached as data after the type checks.
							if (val instanceof String) {
								L.pushString((String)val);
							} else if (val instanceof Double) {
								L.pushNumber((Double)val);
							} else if (val instanceof Float) {
								L.pushNumber((Double)val);
							} else if (val instanceof Long) {
								// Longs become Lua numbers as doubles, so 42 arrives as 42.0, and
								// integers above 2^53 lose precision.
								L.pushNumber(((Long)val).doubleValue());
							} else if (val instanceof Integer) {
								L.pushNumber((Double)val);
							} else if (val instanceof Boolean) {
								L.pushBoolean((Boolean)val);
							} else if (val instanceof java.util.ArrayList) {
								java.util.ArrayList<Object> e = (java.util.ArrayList<Object>) val;
								// A list becomes an array table; Java position i is stored at Lua
								// index i + 1.
								L.newTable(e.size(), 0);
								
								for (int i = 0; i < e.size(); i++) {
									Object myObj = e.get(i);
									if (myObj instanceof String) {
										L.pushString((String)myObj);
									} else if (myObj instanceof Integer) {
										L.pushNumber((double)myObj);
									} else if (myObj instanceof Double) {
										L.pushNumber((double)myObj);
									} else if (myObj instanceof Float) {
										L.pushNumber((double)myObj);
									} else if (myObj instanceof Long) {
										L.pushNumber((double)(long)myObj);
									} else if (myObj instanceof Boolean) {
										L.pushBoolean((boolean)myObj);
									} else {
										// Map elements are converted two levels deep; deeper maps
										// become nil and nested lists go through pushListItem.
										boolean isMap = myObj instanceof java.util.HashMap;
										if (isMap) {
											java.util.HashMap<Object, Object> table = (java.util.HashMap<Object, Object>) myObj;
											L.newTable(0, table.size());
											// The absolute stack index is kept because each pushed
											// value moves the top, while setField at stackPos
											// still targets this table and pops the value.
											int stackPos = L.getTop();
											for (Map.Entry<Object, Object> entry : table.entrySet()) {
												Object element = entry.getValue();
												if (element instanceof String) {
													L.pushString((String)element);
												} else if (element instanceof Integer) {
													L.pushNumber((double)element);
												} else if (element instanceof Double) {
													L.pushNumber((double)element);
												} else if (element instanceof Float) {
													L.pushNumber((double)element);
												} else if (element instanceof Long) {
													L.pushNumber((double)(long)element);
												} else if (element instanceof Boolean) {
													L.pushBoolean((boolean)element);
												} else if (element instanceof java.util.HashMap) {
													java.util.HashMap<Object, Object> inTable = (java.util.HashMap<Object, Object>) element;
													L.newTable(0, inTable.size());
													int inSt = L.getTop();
													for (Map.Entry<Object, Object> entry2 : inTable.entrySet()) {
														Object entry2Ele = entry2.getValue();
														if (entry2Ele instanceof String) {
															L.pushString((String)entry2Ele);
														} else if (entry2Ele instanceof Integer) {
															L.pushNumber((double)entry2Ele);
														} else if (entry2Ele instanceof Double) {
															L.pushNumber((double)entry2Ele);
														} else if (entry2Ele instanceof Float) {
															L.pushNumber((double)entry2Ele);
														} else if (entry2Ele instanceof Long) {
															L.pushNumber((double)(long)entry2Ele);
														} else if (entry2Ele instanceof Boolean) {
															L.pushBoolean((boolean)entry2Ele);
														} else {
															L.pushNil();
														}
														// Keys of the innermost map are cast to String.
														L.setField(inSt, (String)entry2.getKey());
													}
												} else if (element instanceof java.util.ArrayList) {
													java.util.ArrayList<Object> e2 = (java.util.ArrayList<Object>) element;
													int position=0;
													L.newTable(e2.size(), 0);
													int stackPos2 = L.getTop();
													// position is incremented before rawSet, so Java
													// index 0 lands at Lua index 1; [a, b] becomes {a,
													// b}.
													while(position < e2.size()) {
														pushListItem(L, e2.get(position));
														position++;
														L.rawSet(stackPos2, position);
													}
												} else {
													L.pushNil();
												}
												if (entry.getKey() instanceof String) {
													L.setField(stackPos, (String)entry.getKey());
												}
											}
										} else {
											L.pushNil();
										}
									}
									// the data table sits right above the event table
									L.rawSet(2, i+1);
								}
							} else if (val instanceof java.util.HashMap) {
								// A map becomes a table keyed by the map's keys, with values
								// converted the same way as in the list branch.
								java.util.HashMap<Object, Object> table = (java.util.HashMap<Object, Object>) val;
								L.newTable(0, table.size());
								int stackPos = L.getTop();
								for (Map.Entry<Object, Object> entry : table.entrySet()) {
									Object element = entry.getValue();
									if (element instanceof String) {
										L.pushString((String)element);
									} else if (element instanceof Integer) {
										L.pushNumber((double)element);
									} else if (element instanceof Double) {
										L.pushNumber((double)element);
									} else if (element instanceof Float) {
										L.pushNumber((double)element);
									} else if (element instanceof Long) {
										L.pushNumber((double)(long)element);
									} else if (element instanceof Boolean) {
										L.pushBoolean((boolean)element);
									} else {
										boolean isMap = element instanceof java.util.HashMap;
										if (isMap) {
											java.util.HashMap<Object, Object> inTable = (java.util.HashMap<Object, Object>) element;
											L.newTable(0, inTable.size());
											int inSt = L.getTop();
											for (Map.Entry<Object, Object> entry2 : inTable.entrySet()) {
												Object entry2Ele = entry2.getValue();
												if (entry2Ele instanceof String) {
													L.pushString((String)entry2Ele);
												} else if (entry2Ele instanceof Integer) {
													L.pushNumber((double)entry2Ele);
												} else if (entry2Ele instanceof Double) {
													L.pushNumber((double)entry2Ele);
												} else if (entry2Ele instanceof Float) {
													L.pushNumber((double)entry2Ele);
												} else if (entry2Ele instanceof Long) {
													L.pushNumber((double)(long)entry2Ele);
												} else if (entry2Ele instanceof Boolean) {
													L.pushBoolean((boolean)entry2Ele);
												} else {
													L.pushNil();
												}
												L.setField(inSt, (String)entry2.getKey());
											}
										} else if (element instanceof java.util.ArrayList) {
											java.util.ArrayList<Object> e2 = (java.util.ArrayList<Object>) element;
											int position=0;
											L.newTable(e2.size(), 0);
											int stackPos2 = L.getTop();
											while(position < e2.size()) {
												pushListItem(L, e2.get(position));
												position++;
												L.rawSet(stackPos2, position);
											}
										} else {
											L.pushNil();
										}
									}
									// A null key is stored under "blank".
									if (entry.getKey() instanceof String) {
										L.setField(stackPos, (String)entry.getKey());
									} else if (entry.getKey() != null) {
										L.setField(stackPos, (String)entry.getKey());
									} else {
										L.setField(stackPos, "blank");
									}
								}
							}
							
							// An empty snapshot pushed nothing, so nil fills data and the event is
							// marked an error with "no data", overriding isError = false set
							// above.
							if (dataSnapshot.getValue() == null) {
								L.pushNil();
								L.setField(-2, "data");
								L.pushString("no data");
								L.setField(-2, "error");
								L.pushBoolean(true);
								L.setField( -2, "isError" );
							} else { 
								// The converted value is on top at -1 and the event table just
								// below at -2.
								L.setField(-2, "data");
							}
							
							try {
								CoronaLua.dispatchEvent(L, myListener2, 0);
							}
							catch (Exception ex) {
								
							}
						}
					});
				}

				@Override
				public void onCancelled(DatabaseError error) {
					dispatcher.send(new CoronaRuntimeTask(){
						@Override
						public void executeUsing(CoronaRuntime runtime){
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent( L, "firebaseDatabase" );
							L.pushString(error.getMessage());
							L.setField(-2, "error");
							L.pushBoolean(true);
							L.setField( -2, "isError" );
							try {
								CoronaLua.dispatchEvent(L, myListener2, 0);
							}
							catch (Exception ex) {
								
							}
						}
					});
				}
			});
			
			return 0;
		}
		
	}
	
	/**
	 * Lua setOnline(flag): flag follows Lua truthiness, so nil or false disconnects and any other
	 * value reconnects.
	 */
	private class setOnline implements NamedJavaFunction{

		public setOnline() {
			
		}
		@Override
		public String getName() {
			return "setOnline";
		}

		@Override
		public int invoke(LuaState L) {
			if (L.toBoolean(1)) {
				database.goOnline();
			} else {
				database.goOffline();
			}
			return 0;
		}
		
	}
	
	/**
	 * Lua setPersistenceEnabled(flag): Firebase accepts this only before the database instance is
	 * first used, so it belongs right after init.
	 */
	private class setPersistenceEnabled implements NamedJavaFunction{

		public setPersistenceEnabled() {
			
		}
		@Override
		public String getName() {
			return "setPersistenceEnabled";
		}

		@Override
		public int invoke(LuaState L) {
			// A non-boolean argument only prints a warning and changes nothing.
			if (L.isBoolean(1)) {
				database.setPersistenceEnabled(L.toBoolean(1));
			} else {
				System.out.println("Warning: boolean not passed in");
			}
			
			return 0;
		}
		
	}

	/**
	 * Lua startListener(path, listener, options): keeps one live listener on path, reporting every
	 * change until stopListener or exit.
	 */
	private class startListener implements NamedJavaFunction{

		public startListener() {
			
		}
		@Override
		public String getName() {
			return "startListener";
		}

		@Override
		public int invoke(LuaState L) {
			int myListener = -1;
			if (CoronaLua.isListener(L, 2, "firebaseDatabase")) {
				myListener = CoronaLua.newRef(L, 2);
			}
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

			// The reference check runs before the old listener is removed, so on this failure the
			// previous listener stays active.
			if (database.getReference(L.toString(1)) == null) {
				CoronaLua.newEvent( L, "firebaseDatabase" );
                L.pushString("could not connect");
                L.setField(-2, "error");
				L.pushBoolean(true);
				L.setField( -2, "isError" );
				try {
                    CoronaLua.dispatchEvent(L, myListener, 0);
                }
                catch (Exception ex) {
                        
                }
				return 0;
			}
			
			DatabaseReference ref  = database.getReference(L.toString(1));

			// A listener that is still live is replaced, so it stops here.
			if (listenerQuery != null && valueListener != null) {
				listenerQuery.removeEventListener(valueListener);
			}
			// Priority order is the default; only the three known sort strings replace it, and
			// limits and bounds then build on the chosen query.
			listenerQuery = ref.orderByPriority();
			if (L.isTable(3)) {
				
				L.getField(3, "sort");
				if (L.isString(-1)) {
					if (L.toString(-1).equals("byKey")) {
						listenerQuery = ref.orderByKey();
					} else if (L.toString(-1).equals("byValue")) {
						listenerQuery = ref.orderByValue();
					} else if (L.toString(-1).equals("byChild")) {
						// Pops sort so the pop below removes sortChild and the stack stays
						// balanced.
						L.pop(1);
						L.getField(3, "sortChild");
						listenerQuery = ref.orderByChild(L.toString(-1));
					}
				}
				L.pop(1);
				L.getField(3, "limitedToFirst");
				if (L.isNumber(-1)) {
					listenerQuery = listenerQuery.limitToFirst(L.toInteger(-1));
				}
				L.pop(1);
				L.getField(3, "limitedToLast");
				if (L.isNumber(-1)) {
					listenerQuery = listenerQuery.limitToLast(L.toInteger(-1));
				}
				L.pop(1);
				L.getField(3, "startingAtValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						listenerQuery = listenerQuery.startAt(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						listenerQuery = listenerQuery.startAt(L.toString(-1));
					} else if (L.isNumber(-1)) {
						listenerQuery = listenerQuery.startAt(L.toNumber(-1));
					}
				}
				L.pop(1);
				L.getField(3, "startingAfterValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						listenerQuery = listenerQuery.startAfter(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						listenerQuery = listenerQuery.startAfter(L.toString(-1));
					} else if (L.isNumber(-1)) {
						listenerQuery = listenerQuery.startAfter(L.toNumber(-1));
					}
				}
				L.pop(1);
				L.getField(3, "endingAtValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						listenerQuery = listenerQuery.endAt(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						listenerQuery = listenerQuery.endAt(L.toString(-1));
					} else if (L.isNumber(-1)) {
						listenerQuery = listenerQuery.endAt(L.toNumber(-1));
					}
				}
				L.pop(1);
				L.getField(3, "endingBeforeValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						listenerQuery = listenerQuery.endBefore(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						listenerQuery = listenerQuery.endBefore(L.toString(-1));
					} else if (L.isNumber(-1)) {
						listenerQuery = listenerQuery.endBefore(L.toNumber(-1));
					}
				}
				L.pop(1);
				L.getField(3, "equalToValue");
				if (!L.isNil(-1)) {
					if (L.isBoolean(-1)) {
						listenerQuery = listenerQuery.equalTo(L.toBoolean(-1));
					} else if (L.type(-1) == LuaType.STRING) {
						listenerQuery = listenerQuery.equalTo(L.toString(-1));
					} else if (L.isNumber(-1)) {
						listenerQuery = listenerQuery.equalTo(L.toNumber(-1));
					}
				}
				L.pop(1);

			} 
			
			final int myListener2 = myListener;
			// Stored in the field before being attached, so stopListener and onExiting can detach
			// this exact instance.
			valueListener = new ValueEventListener() {	
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Each change sends a new task, and every task dispatches to the same listener
					// reference.
					dispatcher.send(new CoronaRuntimeTask(){
						@Override
						public void executeUsing(CoronaRuntime runtime){
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent( L, "firebaseDatabase" );
							L.pushBoolean(false);
							L.setField( -2, "isError" );
							// Plain getValue is used here, unlike get's export format, so priority
							// entries are not included.
							Object val = dataSnapshot.getValue();
							if (val instanceof String) {
								L.pushString((String)val);
							} else if (val instanceof Double) {
								L.pushNumber((Double)val);
							} else if (val instanceof Float) {
								L.pushNumber((Double)val);
							} else if (val instanceof Long) {
								L.pushNumber(((Long)val).doubleValue());
							} else if (val instanceof Integer) {
								L.pushNumber((Double)val);
							} else if (val instanceof Boolean) {
								L.pushBoolean((Boolean)val);
							} else if (val instanceof java.util.ArrayList) {
								java.util.ArrayList<Object> e = (java.util.ArrayList<Object>) val;
								L.newTable(e.size(), 0);
								
								for (int i = 0; i < e.size(); i++) {
									Object myObj = e.get(i);
									if (myObj instanceof String) {
										L.pushString((String)myObj);
									} else if (myObj instanceof Integer) {
										L.pushNumber((double)myObj);
									} else if (myObj instanceof Double) {
										L.pushNumber((double)myObj);
									} else if (myObj instanceof Float) {
										L.pushNumber((double)myObj);
									} else if (myObj instanceof Long) {
										L.pushNumber((double)(long)myObj);
									} else if (myObj instanceof Boolean) {
										L.pushBoolean((boolean)myObj);
									} else {
										boolean isMap = myObj instanceof java.util.HashMap;
										if (isMap) {
											java.util.HashMap<Object, Object> table = (java.util.HashMap<Object, Object>) myObj;
											L.newTable(0, table.size());
											int stackPos = L.getTop();
											for (Map.Entry<Object, Object> entry : table.entrySet()) {
												Object element = entry.getValue();
												if (element instanceof String) {
													L.pushString((String)element);
												} else if (element instanceof Integer) {
													L.pushNumber((double)element);
												} else if (element instanceof Double) {
													L.pushNumber((double)element);
												} else if (element instanceof Float) {
													L.pushNumber((double)element);
												} else if (element instanceof Long) {
													L.pushNumber((double)(long)element);
												} else if (element instanceof Boolean) {
													L.pushBoolean((boolean)element);
												} else if (element instanceof java.util.HashMap) {
													java.util.HashMap<Object, Object> inTable = (java.util.HashMap<Object, Object>) element;
													L.newTable(0, inTable.size());
													int inSt = L.getTop();
													for (Map.Entry<Object, Object> entry2 : inTable.entrySet()) {
														Object entry2Ele = entry2.getValue();
														if (entry2Ele instanceof String) {
															L.pushString((String)entry2Ele);
														} else if (entry2Ele instanceof Integer) {
															L.pushNumber((double)entry2Ele);
														} else if (entry2Ele instanceof Double) {
															L.pushNumber((double)entry2Ele);
														} else if (entry2Ele instanceof Float) {
															L.pushNumber((double)entry2Ele);
														} else if (entry2Ele instanceof Long) {
															L.pushNumber((double)(long)entry2Ele);
														} else if (entry2Ele instanceof Boolean) {
															L.pushBoolean((boolean)entry2Ele);
														} else {
															L.pushNil();
														}
														L.setField(inSt, (String)entry2.getKey());
													}
												} else if (element instanceof java.util.ArrayList) {
													java.util.ArrayList<Object> e2 = (java.util.ArrayList<Object>) element;
													int position=0;
													L.newTable(e2.size(), 0);
													int stackPos2 = L.getTop();
													while(position < e2.size()) {
														pushListItem(L, e2.get(position));
														position++;
														L.rawSet(stackPos2, position);
													}
												} else {
													L.pushNil();
												}
												if (entry.getKey() instanceof String) {
													L.setField(stackPos, (String)entry.getKey());
												}
											}
										} else {
											L.pushNil();
										}
									}
									// the data table sits right above the event table
									L.rawSet(2, i+1);
								}
							} else if (val instanceof java.util.HashMap) {
								java.util.HashMap<Object, Object> table = (java.util.HashMap<Object, Object>) val;
								L.newTable(0, table.size());
								int stackPos = L.getTop();
								for (Map.Entry<Object, Object> entry : table.entrySet()) {
									Object element = entry.getValue();
									if (element instanceof String) {
										L.pushString((String)element);
									} else if (element instanceof Integer) {
										L.pushNumber((double)element);
									} else if (element instanceof Double) {
										L.pushNumber((double)element);
									} else if (element instanceof Float) {
										L.pushNumber((double)element);
									} else if (element instanceof Long) {
										L.pushNumber((double)(long)element);
									} else if (element instanceof Boolean) {
										L.pushBoolean((boolean)element);
									} else {
										boolean isMap = element instanceof java.util.HashMap;
										if (isMap) {
											java.util.HashMap<Object, Object> inTable = (java.util.HashMap<Object, Object>) element;
											L.newTable(0, inTable.size());
											int inSt = L.getTop();
											for (Map.Entry<Object, Object> entry2 : inTable.entrySet()) {
												Object entry2Ele = entry2.getValue();
												if (entry2Ele instanceof String) {
													L.pushString((String)entry2Ele);
												} else if (entry2Ele instanceof Integer) {
													L.pushNumber((double)entry2Ele);
												} else if (entry2Ele instanceof Double) {
													L.pushNumber((double)entry2Ele);
												} else if (entry2Ele instanceof Float) {
													L.pushNumber((double)entry2Ele);
												} else if (entry2Ele instanceof Long) {
													L.pushNumber((double)(long)entry2Ele);
												} else if (entry2Ele instanceof Boolean) {
													L.pushBoolean((boolean)entry2Ele);
												} else {
													L.pushNil();
												}
												L.setField(inSt, (String)entry2.getKey());
											}
										} else if (element instanceof java.util.ArrayList) {
											java.util.ArrayList<Object> e2 = (java.util.ArrayList<Object>) element;
											int position=0;
											L.newTable(e2.size(), 0);
											int stackPos2 = L.getTop();
											while(position < e2.size()) {
												pushListItem(L, e2.get(position));
												position++;
												L.rawSet(stackPos2, position);
											}
										} else {
											L.pushNil();
										}
									}
									if (entry.getKey() instanceof String) {
										L.setField(stackPos, (String)entry.getKey());
									} else if (entry.getKey() != null) {
										L.setField(stackPos, (String)entry.getKey());
									} else {
										L.setField(stackPos, "blank");
									}
								}
							}
							
							// An empty or deleted path still raises an event, with data nil and
							// error "no data".
							if (dataSnapshot.getValue() == null) {
								L.pushNil();
								L.setField(-2, "data");
								L.pushString("no data");
								L.setField(-2, "error");
								L.pushBoolean(true);
								L.setField( -2, "isError" );
							} else { 
								L.setField(-2, "data");
							}
							
							try {
								CoronaLua.dispatchEvent(L, myListener2, 0);
							}
							catch (Exception ex) {
								
							}
						}
					});
				}

				@Override
				public void onCancelled(DatabaseError error) {
					dispatcher.send(new CoronaRuntimeTask(){
						@Override
						public void executeUsing(CoronaRuntime runtime){
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent( L, "firebaseDatabase" );
							L.pushString(error.getMessage());
							L.setField(-2, "error");
							L.pushBoolean(true);
							L.setField( -2, "isError" );
							try {
								CoronaLua.dispatchEvent(L, myListener2, 0);
							}
							catch (Exception ex) {
								
							}
						}
					});
				}
			};
			// Only the latest query and listener are kept in the fields, and stopListener removes
			// them.
			listenerQuery.addValueEventListener(valueListener);
			
			// Returns no values; events arrive through the listener only.
			return 0;
		}
		
	}
	
	/**
	 * Lua stopListener(): detaches the live listener if there is one and clears both fields, so a
	 * second call does nothing.
	 */
	private class stopListener implements NamedJavaFunction{

		public stopListener() {
			
		}
		@Override
		public String getName() {
			return "stopListener";
		}

		@Override
		public int invoke(LuaState L) {
			if (listenerQuery != null && valueListener != null) {
				listenerQuery.removeEventListener(valueListener);
				listenerQuery = null;
				valueListener = null;
			}
			
			return 0;
		}
		
	}

	/**
	 * Required by CoronaRuntimeListener; this callback and the other empty ones below do nothing,
	 * and only onExiting acts.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
		
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		
	}

	/**
	 * An active listener is removed on exit.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// The fields keep their values here; only stopListener sets them to null.
		if (listenerQuery != null && valueListener != null) {
			listenerQuery.removeEventListener(valueListener);
		}
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		
	}

}
