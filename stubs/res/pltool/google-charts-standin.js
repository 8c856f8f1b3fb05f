/*
 * STAND-IN for Google Charts, whose renderer is served only from Google's CDN. It defines the
 * google.visualization members the battery views call (arrayToDataTable, and ComboChart(el) with
 * draw(data, options)) and draws line series with CanvasJS: the title, the axis titles and the
 * vertical viewWindow min/max.
 */
var google = google || {};
google.visualization = google.visualization || {};

// The first row names the columns; the other rows hold x (column 0) then one value per series.
google.visualization.arrayToDataTable = function(rows)
{
	return { columns: rows[0], rows: rows.slice(1) };
};

google.visualization.ComboChart = function(element)
{
	this.element = element;
};

google.visualization.ComboChart.prototype.draw = function(data, options)
{
	options = options || {};
	var vAxis = options.vAxis || {};
	var hAxis = options.hAxis || {};
	var viewWindow = vAxis.viewWindow || {};

	var series = [];
	for (var c = 1; c < data.columns.length; c++)
	{
		var points = [];
		for (var r = 0; r < data.rows.length; r++)
			points.push({ x: data.rows[r][0], y: data.rows[r][c] });
		series.push({ type: 'line', name: String(data.columns[c]), dataPoints: points });
	}

	var axisY = { title: vAxis.title || '' };
	if (viewWindow.min !== undefined)
		axisY.minimum = viewWindow.min;
	if (viewWindow.max !== undefined)
		axisY.maximum = viewWindow.max;

	// A container without a height would give the chart none.
	if (!this.element.style.height)
		this.element.style.height = '400px';

	new CanvasJS.Chart(this.element, {
		title: { text: options.title || '' },
		axisX: { title: hAxis.title || '' },
		axisY: axisY,
		data: series
	}).render();
};
