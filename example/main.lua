-- A short Solar2D app that uses each function of plugin.firebaseDatabase and prints each event.
local firebaseDatabase = require "plugin.firebaseDatabase"

local function show(data)
	if type(data) ~= "table" then
		return tostring(data)
	end
	local keys = {}
	for k in pairs(data) do keys[#keys + 1] = k end
	table.sort(keys, function(a, b) return tostring(a) < tostring(b) end)
	local parts = {}
	for _, k in ipairs(keys) do parts[#parts + 1] = tostring(k) .. "=" .. show(data[k]) end
	return "{" .. table.concat(parts, ", ") .. "}"
end

local function listener(what)
	return function(event)
		print(what .. ": isError=" .. tostring(event.isError) .. " error=" .. tostring(event.error)
			.. " data=" .. show(event.data))
	end
end

firebaseDatabase.init()
firebaseDatabase.setPersistenceEnabled(true)

firebaseDatabase.set("example/string", "hello", listener("set string"))
firebaseDatabase.set("example/number", 42, listener("set number"))
firebaseDatabase.set("example/boolean", true, listener("set boolean"))
firebaseDatabase.set("example/array", {"red", "green", "blue"}, listener("set array"))
firebaseDatabase.set("example/scores", {ann = {points = 7, level = 2}, bob = {points = 3, level = 5},
	cid = {points = 9, level = 1}}, listener("set keyed table"))
firebaseDatabase.update("example/scores/ann", {points = 8, team = "blue"}, listener("update"))

firebaseDatabase.get("example/scores", listener("get scores"))
firebaseDatabase.get("example/array", listener("get array"))
firebaseDatabase.get("example/scores", listener("get top two by points"),
	{sort = "byChild", sortChild = "points", limitedToLast = 2})
firebaseDatabase.get("example/array", listener("get array from key 1"), {sort = "byKey", startingAtValue = "1"})
firebaseDatabase.get("example/scores", listener("get level 5"), {sort = "byChild", sortChild = "level", equalToValue = 5})

firebaseDatabase.startListener("example/string", listener("listener"))
firebaseDatabase.set("example/string", "changed", listener("set string again"))
firebaseDatabase.stopListener()
firebaseDatabase.set("example/string", "unheard", listener("set after stopListener"))

firebaseDatabase.delete("example/boolean", listener("delete"))
firebaseDatabase.get("example/boolean", listener("get deleted"))

firebaseDatabase.setOnline(false)
firebaseDatabase.set("example/offline", "written offline", listener("set while offline"))
firebaseDatabase.setOnline(true)
